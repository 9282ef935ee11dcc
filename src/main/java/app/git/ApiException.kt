package app.git

/** A failed request, with the HTTP-style [status] to answer it with. */
class ApiException(val status: Int, message: String) : RuntimeException(message)
