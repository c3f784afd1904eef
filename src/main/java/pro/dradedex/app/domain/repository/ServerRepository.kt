/*
 * Declares server list access, selection and latency probing: getServers streams the list,
 * refreshServers fetches it again, and the selected id is saved and read back without suspending.
 */
package pro.dradedex.app.domain.repository

import kotlinx.coroutines.flow.Flow
import pro.dradedex.app.domain.model.Server

interface ServerRepository {

    fun getServers(): Flow<List<Server>>
    fun getSelectedServerId(): String?

    suspend fun refreshServers(): Result<List<Server>>
    suspend fun getServer(serverId: String): Server?
    suspend fun selectBestServer(servers: List<Server>): Server?
    suspend fun pingServer(server: Server): Int
    suspend fun pingAllServers(servers: List<Server>): Map<String, Int>
    fun saveSelectedServer(serverId: String?)
    suspend fun getServerConfig(serverId: String): Result<String>
}
