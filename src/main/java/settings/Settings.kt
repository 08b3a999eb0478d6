package settings

/** Two switches and their values, sent by TypedMessageCodec kind 2 as [first, second, values]. */
data class FlagOptions(@JvmField val first: Boolean, @JvmField val second: Boolean, @JvmField val values: Map<*, *>)

/** One switch, sent by TypedMessageCodec kind 2 as [value]. */
data class FlagValue(@JvmField val value: Boolean)
