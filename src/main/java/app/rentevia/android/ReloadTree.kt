package app.rentevia.android

import androidx.compose.runtime.MutableState

import app.rentevia.android.core.Api
import app.rentevia.android.core.Tree

import io.ktor.client.call.body
import io.ktor.http.HttpMethod

/**
 * Перечитать `/v1/tree` через [Api.exec] и записать результат в [treeState].
 */
suspend fun reloadTree(api: Api, treeState: MutableState<Tree?>) {
    // If the request or decoding throws, treeState keeps its old value.
    treeState.value = api.exec(HttpMethod.Get, "/v1/tree").call.body<Tree>()
}
