/*
 * Declares an empty internal class that holds no state and defines no methods.
 */
package app.normetor.sync

internal /* synthetic */ class SyncManagerStatusExternalSyntheticBackport1 {
}
