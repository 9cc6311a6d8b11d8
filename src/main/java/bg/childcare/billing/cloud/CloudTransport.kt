/*
 * Contract for sending one JSON request to a cloud path using a credential.
 */
package bg.childcare.billing.cloud

import org.json.JSONObject

interface CloudTransport {
    fun request(method: String, path: String, credential: String, body: JSONObject?): JSONObject
}
