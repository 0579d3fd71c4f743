/*
 * Holds one user's profile as flat string attributes. These are filled from a profile packet
 * extension plus an optional status, or merged in from MUMSAttribute collections, and exported
 * back as MUMSAttribute objects. Each typed getter and setter reads or writes one fixed key in the
 * single shared map, and setBirthday also writes a derived age entry.
 */
package com.elvavo.type;

import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.channel.packet.extension.StatusExtension;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.utils.ElvavoDateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile stored as a string map keyed by full "com.elvavo.user.profile." names. Every getter
 * returns null when its key is absent.
 */
public class UserProfile
{
	/**
	 * Each image kind carries a short value from getValue that can differ from the constant's
	 * name; for example, profile_cover yields "cover".
	 */
	public enum ProfileImageType
	{
		source("source"), profile_thumbnail("thumbnail"), profile_cover("cover"), maaiime_video("video"), maaiime_thumbnail("video/thumbnail");

		private final String mValue;

		ProfileImageType(String value)
		{
			this.mValue = value;
		}

		public String getValue()
		{
			return mValue;
		}
	}

	/**
	 * The single store behind every getter, setter and export. HashMap allows null values and one
	 * null key, and getAttributes handles both.
	 */
	private final Map<String, String> attributes = new HashMap<String, String>(32);

	public UserProfile()
	{
	}

	/**
	 * Copies each extension attribute under its name exactly as given, adding no namespace prefix,
	 * unlike addAttributes. The status is written after the loop, so a non-null statusExtension
	 * overrides any status attribute from the extension. userProfileExtension is dereferenced, so
	 * it must not be null.
	 */
	public UserProfile(final UserProfileExtension userProfileExtension, final StatusExtension statusExtension)
	{
		for (AttributeExtension key : userProfileExtension.getAttributes())
		{
			attributes.put(key.getAttribute(), key.getValue());
		}

		if (statusExtension != null)
		{
			attributes.put("com.elvavo.user.profile.status", statusExtension.getStatus());
		}
	}

	public void addAttributes(Collection<MUMSAttribute> mumsAttributes)
	{
		for (MUMSAttribute attribute : mumsAttributes)
		{
			String name = attribute.getName();
			// attribute names are stored with the profile namespace prefix
			if (!name.startsWith("com.elvavo.user.profile."))
				name = "com.elvavo.user.profile." + name;
			// A bare "name" is stored as "com.elvavo.user.profile.name", the same key getName
			// reads. A later attribute with the same name overwrites an earlier one.
			attributes.put(name, attribute.getValue());
		}
	}

	/**
	 * Builds a new MUMSAttribute for every map entry in HashMap iteration order. It skips only an
	 * entry whose key is null; entries with null values are still exported.
	 */
	public Collection<MUMSAttribute> getAttributes()
	{
		Collection<MUMSAttribute> mumsAttributes = new ArrayList<MUMSAttribute>(attributes.size());

		for (Map.Entry<String, String> entry : attributes.entrySet())
		{
			MUMSAttribute mumsAttribute = new MUMSAttribute();
			mumsAttribute.setName(entry.getKey());
			mumsAttribute.setValue(entry.getValue());

			if (mumsAttribute.getName() != null)
			{
				mumsAttributes.add(mumsAttribute);
			}
		}

		return mumsAttributes;
	}

	public String getName()
	{
		return attributes.get("com.elvavo.user.profile.name");
	}

	/**
	 * Storing null keeps the key with a null value instead of removing it, so getAttributes still
	 * exports the name. The same holds for every setter in this class.
	 */
	public void setName(final String name)
	{
		attributes.put("com.elvavo.user.profile.name", name);
	}

	public String getSex()
	{
		return attributes.get("com.elvavo.user.profile.sex");
	}

	public void setSex(final String sex)
	{
		attributes.put("com.elvavo.user.profile.sex", sex);
	}

	/**
	 * Writes the same key the constructor fills from StatusExtension, so a later call replaces
	 * that packet's status.
	 */
	public void setStatus(final String statusmessage)
	{
		attributes.put("com.elvavo.user.profile.status", statusmessage);
	}

	public String getStatus()
	{
		return attributes.get("com.elvavo.user.profile.status");
	}

	public String getImageUrl()
	{
		return attributes.get("com.elvavo.user.profile.image.url");
	}

	public void setImageUrl(final String url)
	{
		attributes.put("com.elvavo.user.profile.image.url", url);
	}

	public String getImageThumbnailUrl()
	{
		return attributes.get("com.elvavo.user.profile.image.thumbnail.url");
	}

	public void setImageThumbnailUrl(final String url)
	{
		attributes.put("com.elvavo.user.profile.image.thumbnail.url", url);
	}

	public String getCoverUrl()
	{
		return attributes.get("com.elvavo.user.profile.cover.url");
	}

	public void setCoverUrl(final String url)
	{
		attributes.put("com.elvavo.user.profile.cover.url", url);
	}

	public String getVideoUrl()
	{
		return attributes.get("com.elvavo.user.profile.video.url");
	}

	public void setVideoUrl(final String url)
	{
		attributes.put("com.elvavo.user.profile.video.url", url);
	}

	public String getVideoThumbUrl()
	{
		return attributes.get("com.elvavo.user.profile.video.thumb.url");
	}

	public void setVideoThumbUrl(final String url)
	{
		attributes.put("com.elvavo.user.profile.video.thumb.url", url);
	}

	/**
	 * Private because age is derived: only setBirthday writes it. No getter here reads it, so it
	 * appears only through getAttributes.
	 */
	private void setAge(final String age)
	{
		attributes.put("com.elvavo.user.profile.age", age);
	}

	public String getBirthday()
	{
		return attributes.get("com.elvavo.user.profile.birthday");
	}

	public void setBirthday(final String birthday)
	{
		attributes.put("com.elvavo.user.profile.birthday", birthday);
		// A null birthday also stores a null age, which leaves both keys present with null values.
		// Otherwise the age is computed once with ElvavoDateUtil.getAge and saved as a decimal
		// string; it is not refreshed until setBirthday runs again.
		if (birthday == null)
			setAge(null);
		else
			setAge(String.valueOf(ElvavoDateUtil.getAge(birthday)));
	}

	public void setApplicationVersion(final String applicationVersion)
	{
		attributes.put("com.elvavo.user.profile.application.version", applicationVersion);
	}

	public String getApplicationVersion()
	{
		return attributes.get("com.elvavo.user.profile.application.version");
	}

	public void setPlatform(final String platform)
	{
		attributes.put("com.elvavo.user.profile.platform", platform);
	}

	public String getPlatform()
	{
		return attributes.get("com.elvavo.user.profile.platform");
	}

	public void setEmail(final String email)
	{
		attributes.put("com.elvavo.user.profile.email", email);
	}

	public String getEmail()
	{
		return attributes.get("com.elvavo.user.profile.email");
	}


}
