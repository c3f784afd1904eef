package io.nekohasekai.sfa.database

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The profile store: a JSON list in the "profiles" preferences, with counters for the next
 * profile id and config file id. Deleting a profile also deletes its config file.
 */
object ProfileManager {
    private const val KEY_PROFILES = "profiles"
    private const val KEY_NEXT_ID = "next_id"
    private const val KEY_NEXT_FILE_ID = "next_file_id"

    private val preferences: SharedPreferences by lazy {
        appContext.getSharedPreferences("profiles", Context.MODE_PRIVATE)
    }

    @Synchronized
    fun list(): List<Profile> {
        // A missing key reads as an empty list.
        val array = JSONArray(preferences.getString(KEY_PROFILES, null) ?: "[]")
        // sortedBy is stable, so profiles with equal order keep their stored order.
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Profile(
                id = item.getLong("id"),
                order = item.getLong("order"),
                name = item.getString("name"),
                typed = TypedProfile().apply {
                    // valueOf throws on an unknown type name, so one bad entry fails the whole
                    // list.
                    type = TypedProfile.Type.valueOf(item.getString("type"))
                    path = item.getString("path")
                },
            )
        }.sortedBy { it.order }
    }

    /**
     * Holds no lock of its own; list() takes it.
     */
    fun get(id: Long): Profile? = list().find { it.id == id }

    /** Stores [profile] under a new id and returns it with that id. */
    @Synchronized
    fun create(profile: Profile): Profile {
        val id = preferences.getLong(KEY_NEXT_ID, 1L)
        val created = profile.copy(id = id)
        // The profile and the next id go in one commit, so a stored id is never handed out again.
        save(list() + created, preferences.edit().putLong(KEY_NEXT_ID, id + 1))
        return created
    }

    @Synchronized
    fun delete(profile: Profile) {
        save(list().filter { it.id != profile.id }, preferences.edit())
        if (profile.typed.path.isNotEmpty()) {
            // A failed file delete is ignored; the profile entry is already gone.
            java.io.File(profile.typed.path).delete()
        }
    }

    /**
     * An empty store gives 0; otherwise one past the highest, e.g. orders 0 and 3 give 4.
     */
    fun nextOrder(): Long = (list().maxOfOrNull { it.order } ?: -1L) + 1

    /** A config file id that no earlier call has handed out. */
    @Synchronized
    fun nextFileID(): Long {
        val id = preferences.getLong(KEY_NEXT_FILE_ID, 1L)
        // Committed before the id is returned, so a restart cannot hand it out twice.
        preferences.edit().putLong(KEY_NEXT_FILE_ID, id + 1).commit()
        return id
    }

    private fun save(profiles: List<Profile>, editor: SharedPreferences.Editor) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("order", profile.order)
                    .put("name", profile.name)
                    .put("type", profile.typed.type.name)
                    .put("path", profile.typed.path),
            )
        }
        editor.putString(KEY_PROFILES, array.toString()).commit()
    }
}
