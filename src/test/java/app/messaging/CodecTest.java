/*
 * Checks that TypedMessageCodec, built with a kind number, writes values into a byte stream and
 * reads them back unchanged, and that each kind accepts only its own custom types. Every round
 * trip goes through roundTrip, which finishes writing into a ByteArrayOutputStream before read
 * wraps those bytes in a ByteBuffer. The tests also cover raw type bytes written ahead of a value,
 * and a lambda that stores doubles under preference keys.
 */
package app.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import settings.FlagOptions;
import settings.FlagValue;

public class CodecTest {
    /**
     * Writes one value, then decodes it from a fresh buffer over exactly the bytes written, so the
     * result can be compared with the input using equals.
     */
    private static Object roundTrip(TypedMessageCodec codec, Object value) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        codec.writeValue(s, value);
        return read(codec, s);
    }

    private static Object read(TypedMessageCodec codec, ByteArrayOutputStream s) {
        return codec.readValue(ByteBuffer.wrap(s.toByteArray()));
    }

    @Test
    public void kindZeroRoundTripsNestedCustomValues() {
        Map<String, Object> value = new HashMap<>();
        value.put("type", ValueType.FLAG);
        value.put("flag", new NamedFlag("wifi", true));
        // A TypedString sits next to a plain String in a list nested inside a map, so one round
        // trip covers custom and standard encodings side by side.
        value.put("texts", Arrays.asList(new TypedString("42", ValueType.NUMBER), "plain"));
        assertEquals(value, roundTrip(new TypedMessageCodec(0), value));
    }

    @Test
    public void kindTwoRoundTripsFlagOptionsAndFlagValue() {
        Map<String, Object> values = new HashMap<>();
        values.put("limit", 3L);
        values.put("name", "desk");
        List<Object> value = Arrays.asList(new FlagOptions(true, false, values), new FlagValue(true), new FlagValue(false));
        assertEquals(value, roundTrip(new TypedMessageCodec(2), value));
    }

    @Test
    public void kindOneRoundTripsStandardValuesAndRefusesCustomOnes() {
        TypedMessageCodec codec = new TypedMessageCodec(1);
        Map<String, Object> map = new HashMap<>();
        map.put("n", 7);
        map.put("none", null);
        // Covers null, both booleans, an int, a long past the int range (1L << 40 =
        // 1099511627776), a double, a non-ASCII string, a map holding a null value and a nested
        // list.
        List<Object> value = Arrays.asList(null, true, false, 7, 1L << 40, 0.25, "héllo", map, Arrays.asList(1, "a"));
        assertEquals(value, roundTrip(codec, value));
        // Byte arrays are compared by content with assertArrayEquals, because equals on arrays
        // compares identity.
        assertArrayEquals(new byte[] {1, -2, 127}, (byte[]) roundTrip(codec, new byte[] {1, -2, 127}));
        // Kind 1 must refuse a NamedFlag with IllegalArgumentException, although kind 0 writes one
        // in the first test.
        assertThrows(IllegalArgumentException.class, () -> codec.writeValue(new ByteArrayOutputStream(), new NamedFlag("x", true)));
    }

    @Test
    public void kindZeroReadsUnknownCodeAsNullAndRejectsNullFlag() {
        TypedMessageCodec codec = new TypedMessageCodec(0);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // A raw type byte of 129 is written ahead of a standard long, and kind 0 must read the
        // pair back as null instead of failing.
        s.write(129);
        codec.writeValue(s, 99L);
        assertNull(read(codec, s));
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // A type byte of 130 followed by a list that holds a null must make reading fail with
        // NullPointerException.
        t.write(130);
        codec.writeValue(t, Arrays.asList("x", null));
        assertThrows(NullPointerException.class, () -> read(codec, t));
    }

    @Test
    public void setDoubleLambdaStoresEachValueUnderItsKey() {
        MutablePreferences prefs = PreferencesFactory.createMutable();
        Preferences.Key<Double> volume = PreferencesKeys.doubleKey("volume");
        Preferences.Key<Double> speed = PreferencesKeys.doubleKey("speed");
        // Two lambdas with different keys show that each one writes only its own key. The delta of
        // 0.0 below demands exact equality, which holds because 0.5 and 1.75 are exact in binary.
        new SetDoubleLambda(volume, 0.5, null).invoke(prefs, null);
        new SetDoubleLambda(speed, 1.75, null).invoke(prefs, null);
        assertEquals(0.5, prefs.get(volume), 0.0);
        assertEquals(1.75, prefs.get(speed), 0.0);
    }
}
