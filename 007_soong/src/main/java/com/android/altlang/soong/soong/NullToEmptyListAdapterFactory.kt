package com.android.altlang.soong.soong

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Once registered with Gson, a JSON null in any List-typed value reads as an empty list rather
 * than null.
 */
class NullToEmptyListAdapterFactory : TypeAdapterFactory {
  override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
    val rawType: Class<T> = type.rawType as Class<T>

    // Just make sure the type information is a List, that's what
    // we're targeting.
    if (!List::class.java.isAssignableFrom(rawType)) {
      // Returning null makes Gson use its next factory for non-List types.
      return null
    }

    // Pass this factory instance to the default adapter, the adapter
    // will then recursively create child adapters using this factory.
    val delegate: TypeAdapter<T> = gson.getDelegateAdapter(this, type)

    return object : TypeAdapter<T>() {
      override fun write(out: JsonWriter, value: T) {
        throw IllegalStateException("Not implemented")
      }

      override fun read(reader: JsonReader): T {
        // A JSON null becomes an empty list
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull()
          return emptyList<Unit>() as T
        }

        return delegate.read(reader)
      }
    }
  }
}
