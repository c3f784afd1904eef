/*
 * Lifecycle states of TUN ownership kept in each snapshot.
 */
package pro.dradedex.app.service

enum class TunOwnerState {
    None,
    Starting,
    Running,
    Stopping,
    ForceClosing,
    ZombieSuspected,
}
