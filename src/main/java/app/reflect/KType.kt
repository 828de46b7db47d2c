package app.reflect

interface KType : Annotated {
    fun isMarkedNullable(): Boolean

    fun getArguments(): List<TypeProjection>

    /**
     * Null when the type has no classifier.
     */
    fun getClassifier(): Classifier?
}
