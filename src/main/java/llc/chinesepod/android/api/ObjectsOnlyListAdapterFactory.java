/*
 * Reads parameterized List types from JSON while tolerating malformed input: a JSON null gives
 * null, a non-array value gives an empty list, and inside an array only JSON objects are parsed
 * with the element adapter while other elements are skipped. Writing goes to the adapter Gson
 * would otherwise use.
 */
package llc.chinesepod.android.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ObjectsOnlyListAdapterFactory implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
		Type obj = type.getType();
		if (!List.class.isAssignableFrom(type.getRawType()) || !(obj instanceof ParameterizedType)) {
			// Returning null lets Gson try its other factories for raw lists and for non-list
			// types.
			return null;
		}

		// Adapter for the first type argument; for List<String> this is the String adapter, so
		// string elements, not being objects, are skipped and the list comes back empty.
		final TypeAdapter<?> defaultAdapter = gson.getAdapter((TypeToken<?>) TypeToken.get(((ParameterizedType) obj).getActualTypeArguments()[0]));
		final TypeAdapter<T> defaultAdapter2 = gson.getDelegateAdapter(this, type);

		return new TypeAdapter<T>() {

			@Override
			public void write(JsonWriter out, T value) throws IOException {
				defaultAdapter2.write(out, value);
			}

			@SuppressWarnings("unchecked")
			@Override
			public T read(JsonReader in) throws IOException {
				JsonToken tokenType = in.peek();
				if (tokenType == JsonToken.NULL) {
					in.nextNull();
					return null;
				}

				List<Object> ret = new ArrayList<>();
				if (tokenType != JsonToken.BEGIN_ARRAY) {
					// The skipped value is consumed, so the reader is left positioned after it.
					in.skipValue();
					return (T) ret;
				}
				in.beginArray();
				while (in.hasNext()) {
					tokenType = in.peek();
					// Example: [{...}, 5, null] yields a one-element list, since 5 and null are
					// skipped.
					if (tokenType == JsonToken.BEGIN_OBJECT) {
						ret.add(defaultAdapter.read(in));
					} else {
						in.skipValue();
					}
				}
				in.endArray();
				return (T) ret;
			}
		};
	}
}
