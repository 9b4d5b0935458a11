package app.schema

/**
 * An exception indicating field with an unknown index has been received.
 */
open class UnknownFieldException : SchemaException {
    constructor(message: String) : super(message)

    /**
     * Builds the message from the index; index 7 gives "An unknown field for index 7".
     */
    constructor(index: Int) : super("${"An unknown field for index "}$index")
}
