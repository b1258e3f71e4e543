/*
 * The code is the HTTP status, or 0 for failures raised before or without a usable response.
 */
package com.prirovan.depo.net

class ApiException(val code: Int, message: String) : Exception(message)
