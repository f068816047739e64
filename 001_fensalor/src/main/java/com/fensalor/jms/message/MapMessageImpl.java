/*
 * Holds a map message body as name-to-value items in a HashMap, accepting only boxed primitives,
 * strings and byte arrays. Each setter checks that the body is writable and that the name is
 * non-empty before storing, and the typed getters hand the raw stored value to FormatConverter for
 * conversion. The body is written as a count followed by key/value pairs and read back in the same
 * order, replacing the current items. shouldCompress estimates the serialized size from the items
 * so that the caller can decide whether to compress.
 */
package com.fensalor.jms.message;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.transport.IOHelper;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A <code>MapMessageImpl</code> implements {@link MapMessage} with its items
 * held in a hash map.
 */
public class MapMessageImpl extends MessageImpl implements MapMessage {

    private static final long serialVersionUID = -1498681192375657540L;

    /**
     * Item store shared by every getter, setter and the body codec; keys are non-empty names, and
     * values are of the types setObject accepts or whatever readBasicObject returned.
     */
    private final Map<String, Object> map = new HashMap<String, Object>();

    public MapMessageImpl() {
    }

    /**
     * Copies the other message's base state through super, then copies each item through
     * setObject, so an item of an unsupported type makes this constructor throw JMSException.
     */
    public MapMessageImpl(MapMessage other) throws JMSException {
        super(other);
        Enumeration<String> names = other.getMapNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            setObject(name, other.getObject(name));
        }
    }

    public MapMessageImpl(WireMessage message) {
        super(message);
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public boolean getBoolean(String key) throws JMSException {
        // A missing key yields null from the map, and how null or a mismatched type is converted
        // is left to FormatConverter; the other typed getters follow the same path.
        return FormatConverter.toBoolean(map.get(key));
    }

    @Override
    public byte getByte(String key) throws JMSException {
        return FormatConverter.toByte(map.get(key));
    }

    @Override
    public short getShort(String key) throws JMSException {
        return FormatConverter.toShort(map.get(key));
    }

    @Override
    public char getChar(String key) throws JMSException {
        return FormatConverter.toChar(map.get(key));
    }

    @Override
    public int getInt(String key) throws JMSException {
        return FormatConverter.toInt(map.get(key));
    }

    @Override
    public long getLong(String key) throws JMSException {
        return FormatConverter.toLong(map.get(key));
    }

    @Override
    public float getFloat(String key) throws JMSException {
        return FormatConverter.toFloat(map.get(key));
    }

    @Override
    public double getDouble(String key) throws JMSException {
        return FormatConverter.toDouble(map.get(key));
    }

    @Override
    public String getString(String key) throws JMSException {
        return FormatConverter.toString(map.get(key));
    }

    @Override
    public byte[] getBytes(String key) throws JMSException {
        return FormatConverter.toBytes(map.get(key));
    }

    @Override
    public Object getObject(String key) throws JMSException {
        return FormatConverter.copyWhenNeed(map.get(key));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Enumeration<String> getMapNames() throws JMSException {
        // The enumeration is backed by the live key set, so setting or clearing items while
        // walking it can make the iteration fail.
        return Collections.enumeration(map.keySet());
    }

    @Override
    public void setBoolean(String name, boolean value) throws JMSException {
        // Writability is checked before the name, so a read-only body reports that first even when
        // the name is also invalid.
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setByte(String name, byte value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setShort(String name, short value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setChar(String name, char value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setInt(String name, int value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setLong(String name, long value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setFloat(String name, float value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setDouble(String name, double value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setString(String name, String value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        map.put(name, value);
    }

    @Override
    public void setBytes(String name, byte[] value) throws JMSException {
        // Passing the whole array routes through the ranged overload, so both forms store a
        // private copy.
        setBytes(name, value, 0, value.length);
    }

    @Override
    public void setBytes(String name, byte[] value, int offset, int length)
        throws JMSException {
        checkBodyWriteable();
        checkName(name);
        // Copying the range means later changes to the caller's array do not alter the stored
        // item; a negative length or a range outside the array throws before anything is stored.
        byte[] data = new byte[length];
        System.arraycopy(value, offset, data, 0, length);
        map.put(name, data);
    }

    @Override
    public void setObject(String name, Object value) throws JMSException {
        checkBodyWriteable();
        checkName(name);
        // Only these nine types are stored as given; null matches none of them and, like any other
        // type, ends in the JMSException below.
        if (value instanceof Boolean || value instanceof Byte
            || value instanceof Short || value instanceof Character
            || value instanceof Integer || value instanceof Long
            || value instanceof Float || value instanceof Double
            || value instanceof String) {
            map.put(name, value);
        } else if (value instanceof byte[]) {
            // A byte[] goes through setBytes, so the map holds a copy rather than the caller's
            // array.
            setBytes(name, (byte[]) value);
        } else {
            throw new JMSException("Unsupported map item type");
        }
    }

    /**
     * Throws the unchecked IllegalArgumentException rather than JMSException, so it passes through
     * the setters even though they declare only JMSException.
     */
    private void checkName(String name) throws IllegalArgumentException {
        if (null == name || name.length() == 0) {
            throw new IllegalArgumentException(
                    "The name must not be null or empty.");
        }
    }

    @Override
    public boolean itemExists(String name) throws JMSException {
        return map.containsKey(name);
    }

    @Override
    public void clearBody() throws JMSException {
        // The base state is cleared first, then the items.
        super.clearBody();
        map.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void readBody(DataByteArrayInputStream in) throws IOException {
        // Clearing first makes a read replace the current items instead of merging with them.
        map.clear();
        // The count is read as unsigned, from 0 to 65535, to match the short that writeBody
        // writes; for example, two stored items give n = 2 and two key/value reads.
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            Serializable obj = IOHelper.readBasicObject(in);
            map.put(key, obj);
        }
        // Reached only after every item has been read, so an IOException partway through leaves
        // the body mode unchanged.
        setBodyMode(1);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void writeBody(DataByteArrayOutputStream out) throws IOException {
        // Layout: the item count as a short, then for each item its key in modified UTF-8 followed
        // by the value in the basic-object format, in HashMap iteration order.
        out.writeShort(map.size());
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            out.writeUTF(key);
            Object obj = entry.getValue();
            IOHelper.writeBasicObject(out, obj);
        }
    }

    @Override
    protected void readNullBody() {
        // A null body is read as having no items.
        map.clear();
    }

    @Override
    protected void writeNullBody(DataByteArrayOutputStream out)
        throws IOException {
        // A zero count gives the null body the same layout as an empty map.
        out.writeShort(0);
    }

    @Override
    protected boolean shouldCompress(int threshold) {
        // Gives a rough size estimate, not the exact encoded length: each key costs its character
        // count plus 4, strings and byte arrays cost their length plus 4, and any other value
        // costs a flat 8. For example, key "id" holding an int gives 2 + 4 + 8 = 14, so a
        // threshold of 14 returns true and 15 returns false.
        int expectedSize = 0;
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            Object obj = entry.getValue();
            expectedSize += key.length() + 4;
            if (obj instanceof String) {
                expectedSize += ((String) obj).length() + 4;
            } else if (obj instanceof byte[]) {
                expectedSize += ((byte[]) obj).length + 4;
            } else {
                expectedSize += 8;
            }
        }
        return expectedSize >= threshold;
    }

}
