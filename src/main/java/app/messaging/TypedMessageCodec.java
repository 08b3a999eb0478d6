/*
 * Serializes custom message types for a Flutter channel on top of StandardMessageCodec, with kind
 * picking which set of types an instance knows. Each custom value goes out as a one-byte tag
 * followed by its fields packed in a list, and writeValue recurses so nested custom values get
 * their own tags. readValueOfType reverses this by reading the list through readValue and
 * rebuilding the object by position. Tags it does not claim, and every value when kind is 1, pass
 * to the standard codec.
 */
package app.messaging;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.StandardMessageCodec;

import kotlin.collections.CollectionsKt;

import settings.FlagOptions;
import settings.FlagValue;

public final class TypedMessageCodec extends StandardMessageCodec {
    /**
     * Selects the type set: 0 for ValueType, NamedFlag and TypedString, 2 for FlagOptions and
     * FlagValue, and 1 for standard types only.
     */
    public final int kind;

    public TypedMessageCodec(int kind) {
        this.kind = kind;
    }


    @Override
    public final Object readValueOfType(byte b, ByteBuffer byteBuffer) {
        switch (this.kind) {
            case 0:
                // The tag byte is signed, so the 129 written by writeValue arrives as 129 - 256 = -127, 130
                // as -126, and 131 as -125.
                switch (b) {
                    case -127:
                        Long value = (Long) readValue(byteBuffer);
                        ValueType valueType = null;
                        // A null payload skips the search and returns null; so does a code that
                        // matches no ValueType constant.
                        if (value != null) {
                            int code = (int) value.longValue();
                            ValueType[] values = ValueType.values();
                            int length = values.length;
                            // Linear scan that stops at the first constant whose code() equals the
                            // received number, e.g. a received 3 stops at the constant whose
                            // code() is 3.
                            for (int index = 0; index < length; index++) {
                                ValueType candidate = values[index];
                                if (candidate.code() == code) {
                                    valueType = candidate;
                                    break;
                                }
                            }
                        }
                        return valueType;
                    default:
                        switch (b) {
                            case -126:
                                Object namedObj = readValue(byteBuffer);
                                // A payload that is not a List yields null. The list is [name,
                                // flag], in the order writeValue writes them.
                                List namedList = namedObj instanceof List ? (List) namedObj : null;
                                NamedFlag namedFlag = null;
                                if (namedList != null) {
                                    // A null name is accepted as is, unlike the flag below.
                                    String name = (String) namedList.get(0);
                                    Object flagObj = namedList.get(1);
                                    // getClass() on a null element throws NullPointerException, so
                                    // a null flag fails here.
                                    flagObj.getClass();
                                    boolean flag = ((Boolean) flagObj).booleanValue();
                                    namedFlag = new NamedFlag(name, flag);
                                }
                                return namedFlag;
                            case -125:
                                Object typedObj = readValue(byteBuffer);
                                List typedList = typedObj instanceof List ? (List) typedObj : null;
                                TypedString typedString = null;
                                if (typedList != null) {
                                    String text = (String) typedList.get(0);
                                    Object typeObj = typedList.get(1);
                                    // The type arrives already decoded as a ValueType, because writeValue
                                    // writes it under its own 129 tag.
                                    typeObj.getClass();
                                    ValueType type = (ValueType) typeObj;
                                    typedString = new TypedString(text, type);
                                }
                                return typedString;
                            default:
                                // Any other tag, including every built-in type, is decoded by
                                // StandardMessageCodec.
                                return super.readValueOfType(b, byteBuffer);
                        }
                }
            // Kind 1 defines no custom types, so every tag goes straight to the standard codec.
            case 1:
                return super.readValueOfType(b, byteBuffer);
            // Every kind other than 0 and 1, including 2, decodes FlagOptions under 129 and
            // FlagValue under 130, which arrive as -127 and -126.
            default:
                switch (b) {
                    case -127:
                        Object optionsObj = readValue(byteBuffer);
                        List optionsList = optionsObj instanceof List ? (List) optionsObj : null;
                        FlagOptions options = null;
                        if (optionsList != null) {
                            // Fields are read as [first, second, values], and each is null-checked
                            // with getClass(), so a null entry throws NullPointerException.
                            Object firstObj = optionsList.get(0);
                            firstObj.getClass();
                            boolean first = ((Boolean) firstObj).booleanValue();
                            Object secondObj = optionsList.get(1);
                            secondObj.getClass();
                            boolean second = ((Boolean) secondObj).booleanValue();
                            Object valuesObj = optionsList.get(2);
                            valuesObj.getClass();
                            // The values map is passed on as received, with its keys and values
                            // unchecked.
                            options = new FlagOptions(first, second, (Map) valuesObj);
                        }
                        return options;
                    default:
                        switch (b) {
                            case -126:
                                Object flagValueObj = readValue(byteBuffer);
                                List flagValueList = flagValueObj instanceof List ? (List) flagValueObj : null;
                                FlagValue flagValue = null;
                                if (flagValueList != null) {
                                    Object valueObj = flagValueList.get(0);
                                    valueObj.getClass();
                                    // FlagValue's list holds a single Boolean at index 0.
                                    flagValue = new FlagValue(((Boolean) valueObj).booleanValue());
                                }
                                return flagValue;
                            default:
                                return super.readValueOfType(b, byteBuffer);
                        }
                }

        }
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object obj) {
        // Only kinds 0 and 2 write custom types, and their tags must stay in step with the cases
        // in readValueOfType.
        switch (this.kind) {
            case 0:
                if (obj instanceof ValueType) {
                    // write(int) keeps only the low byte, so 129 goes out as the byte 0x81 and is
                    // read back as -127.
                    stream.write(129);
                    // The code is sent as a long under its tag, and readValueOfType reads it back as a Long.
                    writeValue(stream, (long) ((ValueType) obj).code());
                } else if (obj instanceof NamedFlag) {
                    stream.write(130);
                    NamedFlag namedFlag = (NamedFlag) obj;
                    // Field order in these lists is positional and must match the indexes readValueOfType reads.
                    writeValue(stream, CollectionsKt.listOf(new Object[]{namedFlag.name, namedFlag.flag}));
                } else if (obj instanceof TypedString) {
                    stream.write(131);
                    TypedString typedString = (TypedString) obj;
                    writeValue(stream, CollectionsKt.listOf(new Object[]{typedString.text, typedString.type}));
                } else {
                    super.writeValue(stream, obj);
                }
                return;
            case 2:
                if (obj instanceof FlagOptions) {
                    stream.write(129);
                    FlagOptions options = (FlagOptions) obj;
                    writeValue(stream, CollectionsKt.listOf(new Object[]{options.first, options.second, options.values}));
                } else if (obj instanceof FlagValue) {
                    stream.write(130);
                    FlagValue flagValue = (FlagValue) obj;
                    // A single field is still wrapped in a list, because the reader takes element
                    // 0 of a List.
                    writeValue(stream, CollectionsKt.listOf(flagValue.value));
                } else {
                    super.writeValue(stream, obj);
                }
                return;
            // Kind 1 and any kind other than 0 and 2 write only standard types.
            default:
                super.writeValue(stream, obj);
                return;
        }
    }
}
