/*
 * Room type converters that let a list of strings live in one text column; for example the list a,
 * b is stored as the JSON text ["a","b"].
 */
package com.downloader.video.ins.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converter {

    // Convert a string list to a JSON string and back
    @TypeConverter
    fun stringListToString(stringList: MutableList<String>): String {
        return Gson().toJson(stringList)
    }

    @TypeConverter
    fun stringToStringList(string: String): List<String> {
        // The TypeToken keeps the erased List<String> type so Gson returns a list of strings
        // rather than untyped values.
        val listType = object : TypeToken<List<String>>() {}.type
        return Gson().fromJson(string, listType)
    }


}
