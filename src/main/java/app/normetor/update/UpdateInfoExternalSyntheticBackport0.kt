/*
 * Declares an empty internal class that has no members, state or behavior.
 */
package app.normetor.update

internal class UpdateInfoExternalSyntheticBackport0 {
}
