package component

/** A component: what it provides and needs, and the factory that builds it from the container. */
class ComponentDescriptor(
    val name: String?,
    val providedInterfaces: Set<Class<*>>,
    val dependencies: Set<Any>,
    val instantiation: Int,
    val factory: (Any?) -> Any?,
    val type: Int,
)
