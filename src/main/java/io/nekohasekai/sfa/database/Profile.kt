package io.nekohasekai.sfa.database

/** A named tunnel configuration; [typed] says where its config file lies. */
data class Profile(
    var id: Long = 0L,
    var order: Long = 0L,
    var name: String = "",
    var typed: TypedProfile = TypedProfile(),
)
