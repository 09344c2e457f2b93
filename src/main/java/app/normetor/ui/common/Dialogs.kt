package app.normetor.ui.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.normetor.R
import app.normetor.util.toast

/**
 * Diálogos do app, montados em código com o tema [R.style.AppDialog].
 */
object Dialogs {

    private fun builder(ctx: Context) = AlertDialog.Builder(ctx, R.style.AppDialog)

    /**
     * Pergunta sim/não. O botão positivo chama [onYes]; o negativo (e o cancelamento pelo
     * Voltar) chama [onNo]. Com [negativeText] nulo não há botão negativo.
     */
    fun confirm(
        context: Context,
        title: String,
        message: String,
        positiveText: String = context.getString(R.string.yes),
        negativeText: String? = context.getString(R.string.no),
        cancelable: Boolean = true,
        onNo: (() -> Unit)? = null,
        onYes: () -> Unit,
    ): Dialog {
        val b = builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positiveText) { _, _ -> onYes() }
            .setOnCancelListener { onNo?.invoke() }
        if (negativeText != null) b.setNegativeButton(negativeText) { _, _ -> onNo?.invoke() }
        return b.show()
    }

    /** Lista de escolha única; [checked] -1 = nada marcado. Escolher fecha o diálogo. */
    fun singleChoice(ctx: Context, title: String, items: List<String>, checked: Int, onPick: (Int) -> Unit): Dialog =
        builder(ctx)
            .setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), checked) { d, which ->
                d.dismiss()
                onPick(which)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()

    /** Lista de múltipla escolha; OK entrega o estado marcado, na ordem de [labels]. */
    fun multiChoice(ctx: Context, title: String, labels: List<String>, checked: BooleanArray, onDone: (BooleanArray) -> Unit): Dialog {
        // A copy, so cancelling leaves the caller's array as it was.
        val state = checked.copyOf()
        return builder(ctx)
            .setTitle(title)
            .setMultiChoiceItems(labels.toTypedArray(), state) { _, which, isChecked -> state[which] = isChecked }
            .setPositiveButton(R.string.ok) { _, _ -> onDone(state) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Pede um PIN numérico; quem chama confere o valor. */
    fun pin(ctx: Context, onPin: (String) -> Unit): Dialog = pinStep(ctx, ctx.getString(R.string.put_pin_code), onPin)

    private fun pinStep(ctx: Context, title: String, onPin: (String) -> Unit): Dialog {
        val field = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = ctx.getString(R.string.pin_hint)
        }
        return builder(ctx)
            .setTitle(title)
            .setView(field)
            .setPositiveButton(R.string.ok) { _, _ -> onPin(field.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Troca do PIN: pede o atual, depois o novo duas vezes. */
    fun parentalControl(ctx: Context, check: (String) -> Boolean, set: (String) -> Unit) {
        pinStep(ctx, ctx.getString(R.string.enter_pin_code)) { current ->
            if (!check(current)) { toast(ctx, R.string.pin_incorrect); return@pinStep }
            pinStep(ctx, ctx.getString(R.string.new_password)) { first ->
                pinStep(ctx, ctx.getString(R.string.confirm_password)) { second ->
                    if (first != second) { toast(ctx, R.string.pin_mismatch); return@pinStep }
                    set(first)
                    toast(ctx, R.string.pin_changed)
                }
            }
        }
    }

    fun info(ctx: Context, title: String, text: String): Dialog =
        builder(ctx)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.ok, null)
            .show()

    /**
     * Diálogo com [view] própria e uma fila de botões; cada botão recebe o diálogo e decide se o
     * fecha. [width] em dp (nulo = largura padrão).
     */
    fun custom(ctx: Context, title: String, view: View, buttons: List<Pair<String, (Dialog) -> Unit>>, width: Int? = null): Dialog {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(view)
        val row = LinearLayout(ctx).apply { gravity = Gravity.END }
        root.addView(row)
        val dialog = builder(ctx).setTitle(title).setView(root).create()
        buttons.forEach { (label, action) ->
            row.addView(Button(ctx, null, 0, R.style.DialogButton).apply {
                text = label
                setOnClickListener { action(dialog) }
            })
        }
        dialog.show()
        if (width != null) {
            val px = (width * ctx.resources.displayMetrics.density).toInt()
            dialog.window?.setLayout(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return dialog
    }

    /** Progresso sem botões; quem chama fecha com dismiss(). */
    fun loading(ctx: Context, text: String): Dialog {
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        val root = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(ctx))
            addView(TextView(ctx).apply { this.text = text; setPadding(pad, 0, 0, 0) })
        }
        return builder(ctx).setView(root).setCancelable(false).show()
    }
}
