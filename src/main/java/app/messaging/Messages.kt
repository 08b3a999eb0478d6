/*
 * ValueType.code returns the number fixed on each entry (TEXT 0, NUMBER 1, FLAG 2) rather than its
 * ordinal, so reordering the entries keeps the codes.
 */
package app.messaging

/** The kinds of value that a [TypedString] holds; TypedMessageCodec sends each as its code. */
enum class ValueType(private val raw: Int) {
    TEXT(0), NUMBER(1), FLAG(2);

    fun code() = raw
}

/** A named on/off setting, sent by TypedMessageCodec kind 0 as [name, flag]. */
data class NamedFlag(@JvmField val name: String?, @JvmField val flag: Boolean)

/** A text with the kind of value it holds, sent by TypedMessageCodec kind 0 as [text, type]. */
data class TypedString(@JvmField val text: String?, @JvmField val type: ValueType)
