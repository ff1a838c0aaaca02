/*
 * Request body carrying a list of lookup entries, one per identifier.
 */
package com.lanterix.todo.request

class CKLookupInfos(
    val lookupInfos: List<CKLookupInfo.Info>
)
