/*
 * Gson adapter for String fields, so a JSON null reads as an empty string and never reaches a
 * model as null.
 */
package com.norrilin.mobilesdk.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a JSON null as an empty String.
 */
public class StringAdapter extends TypeAdapter<String> {

    public String read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            // nextNull consumes the null token; without it the reader would still be on the null
            // when the next value is read.
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    public void write(JsonWriter writer, String value) throws IOException {
        // A null String is written as JSON null, which this adapter reads back as an empty string.
        writer.value(value);
    }
}
