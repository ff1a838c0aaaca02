/*
 * Builds JSON request bodies for CloudKit's web service, posts them through CloudRequest, and
 * passes the raw response, which may be null, to the caller's callback. lookup fetches one record
 * by name in a zone. query finds "share_url" records whose identifier equals the stored user name.
 * createToken posts a token-creation request for the development APNs environment.
 */
package com.lanterix.todo.request

import com.lanterix.todo.APP
import com.google.gson.Gson

object CloudKit {

    fun lookup(rname: String, zoneID: CKRecordZone.ID, db: DATABASE, callback: (String?) -> Unit) {
        val route = CloudRequest.generate(db, REQUIRMENT.RECORDSLOOKUP)
        val body = """
            {
                "records": [{
                    "recordName": ${Gson().toJson(rname)}
                }],
                "zoneID": ${Gson().toJson(zoneID)}
            } 
        """

        CloudRequest.POST(route, body) {
            callback(it)
        }
    }

    fun query(
        zid: CKRecordZone.ID,
        db: DATABASE,
        callback: (String?) -> Unit
    ) {
        val route = CloudRequest.generate(db, REQUIRMENT.RECORDSQUERY)
        System.out.println("query id: ${APP.prefs?.urname}")

        // If APP.prefs is null, the template writes the text "null", so the query filters on
        // identifier "null".
        val filter = CKFilter("EQUALS", "identifier", CKValue("${APP.prefs?.urname}", "STRING"))
        val query =
            CKQuery(
                zid, CKQuery.Query(
                    "share_url",
                    filter
                )
            )

        val body = Gson().toJson(query)
        System.out.println("query body: $body")
        CloudRequest.POST(route, body) {
            System.out.println("query result: $it")
            callback(it)
        }
    }

    fun createToken() {
        System.out.println("create token: ${CloudRequest.tokens(REQUIRMENT.TOKENSCREATE)}")
        // If tokens returns null, nothing is posted and the response is only printed.
        CloudRequest.tokens(REQUIRMENT.TOKENSCREATE)?.let {
            CloudRequest.POST(
                it,

                    """
           {
                "apnsEnvironment": "development"
           } 
        """
            ) {
                System.out.println("create token: $it")
            }
        }

    }


}
