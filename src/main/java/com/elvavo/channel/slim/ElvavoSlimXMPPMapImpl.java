/*
 * Shortens and restores the names in slim XMPP traffic. Tags, attributes and attribute values are
 * swapped through their own lookup tables in each direction, and an input with no table entry
 * passes through unchanged. encodeValues and decodeValues treat a string as JSON only when it is
 * wrapped in brackets or braces. They parse it into an ordered map, rename its keys at every depth
 * through translateMap and translateList, and write it back out. Any other string, or one that
 * fails to parse, is returned as given.
 */
package com.elvavo.channel.slim;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.maaii.MaaiiSlimXMPPMap;

public class ElvavoSlimXMPPMapImpl implements MaaiiSlimXMPPMap {
    /**
     * DOTALL lets a bracketed or braced body span several lines. The pattern checks only the first
     * and last characters, so the real JSON check is the parse that follows.
     */
    private static Pattern jsonKeyPattern = Pattern.compile("^\\[.*?\\]$|^\\{.*?\\}$", Pattern.DOTALL);

    /**
     * The single shared instance is created when the class loads. It keeps no state of its own, so
     * every caller can use it.
     */
    private static final ElvavoSlimXMPPMapImpl instance = new ElvavoSlimXMPPMapImpl();

    private ElvavoSlimXMPPMapImpl() { /* Do Nothing */ }

    public static MaaiiSlimXMPPMap getInstance() { return instance; }

    @Nonnull
    public static MaaiiSlimXMPPMap getSlimXMPPMap() {
        return getInstance();
    }

    @Override
    public String encodeTag(String tag) {
        String abbr = ElvavoSlimTags.tagToCode.get(tag);
        return abbr != null ? abbr : tag;
    }

    @Override
    public String decodeTag(String tag) {
        String tagName = ElvavoSlimTags.codeToTag.get(tag);
        return tagName != null ? tagName : tag;
    }

    @Override
    public String encodeAttribute(String attr) {
        String abbr = ElvavoSlimAttributes.attributeToCode.get(attr);
        return abbr != null ? abbr : attr;
    }

    @Override
    public String decodeAttribute(String code) {
        String attrName = ElvavoSlimAttributes.codeToAttribute.get(code);
        return attrName != null ? attrName : code;
    }

    @Override
    public String encodeAttributeValue(String attrValue) {
        String abbr = ElvavoSlimAttributeValues.valueToCode.get(attrValue);
        return abbr != null ? abbr : attrValue;
    }

    @Override
    public String decodeAttributeValue(String code) {
        String value = ElvavoSlimAttributeValues.codeToValue.get(code);
        return value != null ? value : code;
    }

    /**
     * Outgoing direction: keys become codes. A parse failure throws IOException, which is logged
     * at warning level before the original string is returned.
     */
    @Override
    public String encodeValues(String original) {
        try {
            if (jsonKeyPattern.matcher(original).matches()) {
                @SuppressWarnings("unchecked")
                LinkedHashMap<String, Object> originalMap = ElvavoJson.objectMapperWithNonNull().readValue(original, LinkedHashMap.class);
                if (originalMap != null) {
                    LinkedHashMap<String, Object> result = translateMap(originalMap, true);

                    return ElvavoJson.objectMapperWithNonNull().writeValueAsString(result);
                }
            }
        } catch (IOException e) {
            Log.w("", "string is not a JSON - " + original, e);
        }

        return original;
    }

    /**
     * The reverse of encodeValues. Codes become full keys, and a parse failure is logged only at
     * info level.
     */
    @Override
    public String decodeValues(String original) {
        try {
            if (jsonKeyPattern.matcher(original).matches()) {
                @SuppressWarnings("unchecked")
                LinkedHashMap<String, Object> originalMap = ElvavoJson.objectMapperWithNonNull().readValue(original, LinkedHashMap.class);
                if (originalMap != null) {
                    LinkedHashMap<String, Object> result = translateMap(originalMap, false);

                    return ElvavoJson.objectMapperWithNonNull().writeValueAsString(result);
                }
            }
        } catch (IOException e) {
            Log.i("string is not a JSON - " + original);
        }
        return original;
    }

    /**
     * Builds a new map with every key renamed and keeps the original key order. A key with no
     * table entry keeps its name. Values are never renamed. Nested maps are rebuilt recursively,
     * and lists are changed in place. If the table maps two keys to the same name, the later value
     * replaces the earlier one, which keeps the first key's position. Example: if K maps to C,
     * {"K":{"K":1}} becomes {"C":{"C":1}}.
     */
    private LinkedHashMap<String, Object> translateMap(LinkedHashMap<String, Object> originalMap, boolean toCode) {
        LinkedHashMap<String, Object> newMap = new LinkedHashMap<>();
        String newKey;
        for (Map.Entry<String, Object> entry : originalMap.entrySet()) {
            String key = entry.getKey();
            Object value = originalMap.get(key);

            if (toCode) {
                newKey = ElvavoSlimJsons.jsonToCode.get(key);
            }
            else {
                newKey = ElvavoSlimJsons.codeToJson.get(key);
            }
            newKey = newKey != null ? newKey : key;
            if (value instanceof LinkedHashMap) {
                newMap.put(newKey, translateMap((LinkedHashMap<String, Object>)value, toCode));
            }
            else if (value instanceof List<?>) {
                translateList((List<Object>) value, toCode);
                newMap.put(newKey, value);
            }
            else {
                newMap.put(newKey, value);
            }
        }

        return newMap;
    }

    /**
     * Changes the list in place. Map elements are replaced by translated copies, nested lists are
     * walked recursively, and scalars are left alone.
     */
    private void translateList(List<Object> originalList, boolean toCode) {
        for (int index = 0 ; index < originalList.size() ; index++) {
            Object value = originalList.get(index);

            if (value instanceof LinkedHashMap) {
                originalList.set(index, translateMap((LinkedHashMap<String, Object>) value, toCode));
            }
            else if (value instanceof List<?>) {
                translateList((List<Object>) value, toCode);
            }
        }
    }

    /**
     * Always reports non-empty, whatever the lookup tables hold.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

}
