/*
 * Holds a Gson deserializer that ignores its JSON and returns a new, empty ProfileTypeAdapters
 * whatever the input.
 */
package com.pelverix.android;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * The type that ProfileFetchCallback registers a Gson adapter for. No field of the profile has
 * this type, so the adapter never changes how a profile is read.
 */
final class ProfileTypeAdapters {

	/**
	 * The adapter registered for {@link ProfileTypeAdapters}.
	 */
	static final class ProfileTypeAdapter implements JsonDeserializer<ProfileTypeAdapters> {

		@Override
		public ProfileTypeAdapters deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// json, typeOfT and context are all unused, so every input gives the same kind of
			// empty object.
			return new ProfileTypeAdapters();
		}
	}
}
