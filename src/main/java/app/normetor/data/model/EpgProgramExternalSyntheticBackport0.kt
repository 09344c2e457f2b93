package app.normetor.data.model
