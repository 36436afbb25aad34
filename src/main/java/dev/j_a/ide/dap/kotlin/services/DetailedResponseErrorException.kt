/*
 * A ResponseErrorException that keeps its cause's response error but puts the request details
 * before the cause's message.
 */
package dev.j_a.ide.dap.kotlin.services

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

class DetailedResponseErrorException(
    private val requestDetails: String,
    override val cause: ResponseErrorException
) : ResponseErrorException(cause.responseError) {
  override val message: String
    get() = "$requestDetails ${cause.message}"
}
