/*
 * Schema error carrying the list of missing fields alongside its message.
 */
package app.schema

@Suppress("unused")
class MissingFieldsException(
    val missingFields: List<*>,
    message: String?,
    cause: MissingFieldsException?
) : SchemaException(message, cause)
