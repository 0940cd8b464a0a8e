package com.elvavo.type;

import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.channel.packet.extension.StatusExtension;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.utils.ElvavoDateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The profile is held as a flat map from attribute name to value. Typed accessors read and write
 * keys under "com.elvavo.user.profile.", while getValue and setValue use names as given. Setting a
 * null value keeps the key present, so it still shows in keySet() and is emitted by both
 * serializers.
 */
public class UserProfile {
    private static final String profilePrefix = "com.elvavo.user.profile.";
    private static final String nameKey = profilePrefix + "name";
    private static final String sexKey = profilePrefix + "sex";
    private static final String ageKey = profilePrefix + "age";
    private static final String birthdayKey = profilePrefix + "birthday";
    private static final String versionKey = profilePrefix + "application.version";
    private static final String platformKey = profilePrefix + "platform";

    private final static String emailKey = profilePrefix + "email";

    private static final String imageUrlKey = profilePrefix + "image.url";
    private static final String imageThumbUrlKey = profilePrefix + "image.thumbnail.url";
    private static final String coverUrlKey = profilePrefix + "cover.url";
    private static final String videoUrlKey = profilePrefix + "video.url";
    private static final String videoThumbUrlKey = profilePrefix + "video.thumb.url";
    private static final String statusKey = profilePrefix + "status";

    public enum ProfileImageType {
        source("source"),
        profile_thumbnail("thumbnail"),
        profile_cover("cover"),
        maaiime_video("video"),
        maaiime_thumbnail("video/thumbnail");

        private final String mValue;

        ProfileImageType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    private final Map<String, String> attributes = new HashMap<String, String>(32);

    public UserProfile() {}

    public UserProfile(@Nonnull UserProfileExtension upe, @Nullable StatusExtension se) {
        // Names are stored as received, with no prefix added, unlike fromAttributes(). A later
        // attribute with the same name overwrites an earlier one.
        for (AttributeExtension attr : upe.getAttributes()) {
            attributes.put(attr.getName(), attr.getValue());
        }

        // This runs after the loop, so a non-null StatusExtension overrides any status attribute
        // in the extension list.
        if (se != null) {
            attributes.put(statusKey, se.getStatus());
        }
    }

    /**
     * Parse attributes, adding the profile prefix to names that lack it
     *
     * @param attributes Collection of MUMSAttribute
     */
    public void fromAttributes(Collection<MUMSAttribute> attributes) {

        // Merges into the current map without clearing it. For example, "name" becomes
        // "com.elvavo.user.profile.name", so getName() sees it, while an already prefixed name is
        // kept as is. A null name throws NullPointerException.
        for (MUMSAttribute attr : attributes) {
            String name = attr.getName();
            if (!name.startsWith(profilePrefix)) {
                name = profilePrefix + name;
            }

            this.attributes.put(name, attr.getValue());
        }
    }

    /**
     * Assemble Collection of MUMSAttribute that can be serialized to json
     *
     * @return Collection of MUMSAttribute
     */
    public Collection<MUMSAttribute> toJsonAttributes() {
        Collection<MUMSAttribute> collection = new ArrayList<MUMSAttribute>(this.attributes.size());

        Set<Map.Entry<String, String>> entrySet = this.attributes.entrySet();

        // Order follows the HashMap, so it is unspecified. Entries with a null name are skipped,
        // but null values are kept.
        for (Map.Entry<String, String> entry : entrySet) {
            MUMSAttribute attr = new MUMSAttribute();
            attr.setName(entry.getKey());
            attr.setValue(entry.getValue());

            if (attr.getName() != null) {
                collection.add(attr);
            }
        }

        return collection;
    }

    /**
     * Assemble attributes as packet extensions
     *
     * @return Set of AttributeExtension
     */
    public Set<AttributeExtension> toXmlAttributes() {
        Set<AttributeExtension> set = new HashSet<AttributeExtension>(attributes.size());

        Set<Map.Entry<String, String>> entrySet = this.attributes.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            String name = entry.getKey();
            String value = entry.getValue();

            // The same null-name rule applies as in toJsonAttributes().
            if (name != null) {
                set.add(new AttributeExtension(name, value));
            }
        }

        return set;
    }

    public String getName() {
        return attributes.get(nameKey);
    }

    public void setName(String name) {
        this.attributes.put(nameKey, name);
    }

    @Nullable
    public String getSex() {
        return attributes.get(sexKey);
    }

    /**
     * 0 maps to "Male", any other non-null code to "Female", and null clears the value. Passing a
     * bare null literal to setSex is ambiguous between the two overloads at compile time, so it
     * needs a cast.
     */
    public void setSex(final Integer sexCode) {
        setSex(sexCode == null ? null :
                sexCode == 0 ? "Male" : "Female");
    }

    public void setSex(@Nullable final String sex) {
        this.attributes.put(sexKey, sex);
    }

    public String getImageUrl() {
        return attributes.get(imageUrlKey);
    }

    public void setImageUrl(String url) {
        this.attributes.put(imageUrlKey, url);
    }

    public String getImageThumbUrl() {
        return attributes.get(imageThumbUrlKey);
    }

    public void setImageThumbUrl(String url) {
        this.attributes.put(imageThumbUrlKey, url);
    }

    public String getCoverUrl() {
        return attributes.get(coverUrlKey);
    }

    public void setCoverUrl(String url) {
        this.attributes.put(coverUrlKey, url);
    }

    public String getVideoUrl() {
        return attributes.get(videoUrlKey);
    }

    public void setVideoUrl(String url) {
        this.attributes.put(videoUrlKey, url);
    }

    public String getVideoThumbUrl() {
        return attributes.get(videoThumbUrlKey);
    }

    public void setVideoThumbUrl(String url) {
        this.attributes.put(videoThumbUrlKey, url);
    }

    public String getAge() {
        return attributes.get(ageKey);
    }

    /**
     * Private because age is only derived from the birthday, which keeps the two entries
     * consistent.
     */
    private void setAge(String age) {
        this.attributes.put(ageKey, age);
    }

    public String getBirthday() {
        return attributes.get(birthdayKey);
    }

    /**
     * The birthday is stored before the age is computed. A null birthday also sets age to null.
     * Otherwise the age is the String form of the result of ElvavoDateUtil.birthdayToAge.
     */
    public void setBirthday(String birthday) {
        this.attributes.put(birthdayKey, birthday);

        if (birthday == null) {
            setAge(null);
        } else {
            setAge(String.valueOf(ElvavoDateUtil.birthdayToAge(birthday)));
        }
    }

    public String getVersion() {
        return attributes.get(versionKey);
    }

    public void setVersion(String version) {
        this.attributes.put(versionKey, version);
    }

    public String getPlatform() {
        return attributes.get(platformKey);
    }

    public void setPlatform(String platform) {
        this.attributes.put(platformKey, platform);
    }

    public String getEmail() {
        return attributes.get(emailKey);
    }

    public void setEmail(String email) {
        this.attributes.put(emailKey, email);
    }

    public void setStatus(String status) {
        this.attributes.put(statusKey, status);
    }

    public String getStatus() {
        return this.attributes.get(statusKey);
    }

    /**
     * Get value of custom attribute
     *
     * @param name Attribute name
     * @return Attribute value
     */
    public String getValue(String name) {
        // The name is used verbatim with no prefix added, so getValue("name") does not read what
        // getName() returns.
        return attributes.get(name);
    }

    /**
     * Set custom attribute
     *
     * @param name Name of the attribute
     * @param value Value of the attribute
     */
    public void setValue(String name, String value) {
        // The same verbatim rule applies: setValue("name", x) leaves getName() unchanged.
        this.attributes.put(name, value);
    }

    /**
     * This is the HashMap's key view, backed by the map. Removing a key here removes the
     * attribute, and the view reflects later changes.
     */
    public Set<String> keySet() {
        return this.attributes.keySet();
    }
}
