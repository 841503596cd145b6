// Stand-in for React Native's bridge data: maps and arrays passed between JS and native code,
// kept as plain Java values and convertible to and from JSON.
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean

  fun nextKey(): String
}

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getType(name: String): ReadableType

  fun getBoolean(name: String): Boolean

  fun getDouble(name: String): Double

  fun getInt(name: String): Int

  fun getString(name: String): String?

  fun getArray(name: String): ReadableArray?

  fun getMap(name: String): ReadableMap?

  fun keySetIterator(): ReadableMapKeySetIterator

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putNull(key: String)

  fun putBoolean(key: String, value: Boolean)

  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)

  fun putString(key: String, value: String?)

  fun putArray(key: String, value: ReadableArray?)

  fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
  fun size(): Int

  fun isNull(index: Int): Boolean

  fun getType(index: Int): ReadableType

  fun getBoolean(index: Int): Boolean

  fun getDouble(index: Int): Double

  fun getInt(index: Int): Int

  fun getString(index: Int): String?

  fun getArray(index: Int): ReadableArray?

  fun getMap(index: Int): ReadableMap?
}

interface WritableArray : ReadableArray {
  fun pushNull()

  fun pushBoolean(value: Boolean)

  fun pushDouble(value: Double)

  fun pushInt(value: Int)

  fun pushString(value: String?)

  fun pushArray(array: ReadableArray?)

  fun pushMap(map: ReadableMap?)
}

private fun typeOf(value: Any?): ReadableType =
    when (value) {
      null -> ReadableType.Null
      is Boolean -> ReadableType.Boolean
      is Number -> ReadableType.Number
      is String -> ReadableType.String
      is ReadableMap -> ReadableType.Map
      is ReadableArray -> ReadableType.Array
      else -> throw IllegalArgumentException("not a bridge value: $value")
    }

private fun toPlain(value: Any?): Any? =
    when (value) {
      is ReadableMap -> value.toHashMap()
      is WritableNativeArray -> value.toArrayList()
      else -> value
    }

open class WritableNativeMap : WritableMap {
  private val items = LinkedHashMap<String, Any?>()

  private fun value(name: String): Any? {
    // A missing key throws NoSuchElementException here, where React Native's native map throws its
    // NoSuchKeyException; getType, getBoolean, getDouble and getInt go through this, while
    // getString, getArray and getMap read the key directly and give null.
    if (!items.containsKey(name)) throw NoSuchElementException("no key $name")
    return items[name]
  }

  override fun hasKey(name: String) = items.containsKey(name)

  /**
   * A missing key counts as null here, where React Native's native map throws NoSuchKeyException.
   */
  override fun isNull(name: String) = items[name] == null

  override fun getType(name: String) = typeOf(value(name))

  override fun getBoolean(name: String) = value(name) as Boolean

  override fun getDouble(name: String) = (value(name) as Number).toDouble()

  override fun getInt(name: String) = (value(name) as Number).toInt()

  override fun getString(name: String) = items[name] as String?

  override fun getArray(name: String) = items[name] as ReadableArray?

  override fun getMap(name: String) = items[name] as ReadableMap?

  override fun keySetIterator(): ReadableMapKeySetIterator {
    val keys = items.keys.toList().iterator()
    return object : ReadableMapKeySetIterator {
      override fun hasNextKey() = keys.hasNext()

      override fun nextKey() = keys.next()
    }
  }

  override fun toHashMap(): HashMap<String, Any?> =
      HashMap<String, Any?>().apply { items.forEach { (k, v) -> put(k, toPlain(v)) } }

  override fun putNull(key: String) {
    items[key] = null
  }

  override fun putBoolean(key: String, value: Boolean) {
    items[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    items[key] = value
  }

  override fun putInt(key: String, value: Int) {
    // An Int stays an Int here, so toHashMap gives it back as an Integer, while React Native's
    // native map gives every number back as a Double.
    items[key] = value
  }

  override fun putString(key: String, value: String?) {
    items[key] = value
  }

  override fun putArray(key: String, value: ReadableArray?) {
    items[key] = value
  }

  override fun putMap(key: String, value: ReadableMap?) {
    // The given map object itself is stored, and any ReadableMap is accepted, so later writes to
    // the child show through the parent; React Native's putMap takes only its native maps.
    items[key] = value
  }

  override fun toString(): String = Arguments.toJson(this).toString()
}

open class WritableNativeArray : WritableArray {
  private val items = ArrayList<Any?>()

  override fun size() = items.size

  override fun isNull(index: Int) = items[index] == null

  override fun getType(index: Int) = typeOf(items[index])

  override fun getBoolean(index: Int) = items[index] as Boolean

  override fun getDouble(index: Int) = (items[index] as Number).toDouble()

  override fun getInt(index: Int) = (items[index] as Number).toInt()

  override fun getString(index: Int) = items[index] as String?

  override fun getArray(index: Int) = items[index] as ReadableArray?

  override fun getMap(index: Int) = items[index] as ReadableMap?

  fun toArrayList(): ArrayList<Any?> = ArrayList(items.map { toPlain(it) })

  override fun pushNull() {
    items.add(null)
  }

  override fun pushBoolean(value: Boolean) {
    items.add(value)
  }

  override fun pushDouble(value: Double) {
    items.add(value)
  }

  override fun pushInt(value: Int) {
    items.add(value)
  }

  override fun pushString(value: String?) {
    items.add(value)
  }

  override fun pushArray(array: ReadableArray?) {
    items.add(array)
  }

  override fun pushMap(map: ReadableMap?) {
    items.add(map)
  }

  override fun toString(): String = Arguments.toJson(this).toString()
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic fun createArray(): WritableArray = WritableNativeArray()

  /** A JSON value (from org.json) as the bridge value JS would have sent. */
  @JvmStatic
  fun fromJson(value: Any?): Any? =
      when (value) {
        null, JSONObject.NULL -> null
        is JSONObject ->
            WritableNativeMap().also { map ->
              value.keys().forEach { key -> put(map, key, fromJson(value.opt(key))) }
            }
        is JSONArray ->
            WritableNativeArray().also { array ->
              for (i in 0 until value.length()) push(array, fromJson(value.opt(i)))
            }
        is Int, is Long -> (value as Number).toDouble()
        else -> value
      }

  /** A bridge value as JSON (org.json types), the way JS would receive it. */
  @JvmStatic
  fun toJson(value: Any?): Any =
      when (value) {
        null -> JSONObject.NULL
        is ReadableMap ->
            JSONObject().also { json ->
              val keys = value.keySetIterator()
              while (keys.hasNextKey()) {
                val key = keys.nextKey()
                json.put(key, toJson(if (value.isNull(key)) null else valueOf(value, key)))
              }
            }
        is ReadableArray ->
            JSONArray().also { json ->
              for (i in 0 until value.size()) json.put(toJson(elementOf(value, i)))
            }
        is Map<*, *> -> JSONObject().also { json -> for ((k, v) in value) json.put(k.toString(), toJson(v)) }
        is Collection<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it)) } }
        else -> value
      }

  private fun valueOf(map: ReadableMap, key: String): Any? =
      when (map.getType(key)) {
        ReadableType.Null -> null
        ReadableType.Boolean -> map.getBoolean(key)
        ReadableType.Number -> map.getDouble(key)
        ReadableType.String -> map.getString(key)
        ReadableType.Map -> map.getMap(key)
        ReadableType.Array -> map.getArray(key)
      }

  private fun elementOf(array: ReadableArray, i: Int): Any? =
      when (array.getType(i)) {
        ReadableType.Null -> null
        ReadableType.Boolean -> array.getBoolean(i)
        ReadableType.Number -> array.getDouble(i)
        ReadableType.String -> array.getString(i)
        ReadableType.Map -> array.getMap(i)
        ReadableType.Array -> array.getArray(i)
      }

  private fun put(map: WritableMap, key: String, value: Any?) {
    when (value) {
      null -> map.putNull(key)
      is Boolean -> map.putBoolean(key, value)
      is Number -> map.putDouble(key, value.toDouble())
      is String -> map.putString(key, value)
      is ReadableMap -> map.putMap(key, value)
      is ReadableArray -> map.putArray(key, value)
    }
  }

  private fun push(array: WritableArray, value: Any?) {
    when (value) {
      null -> array.pushNull()
      is Boolean -> array.pushBoolean(value)
      is Number -> array.pushDouble(value.toDouble())
      is String -> array.pushString(value)
      is ReadableMap -> array.pushMap(value)
      is ReadableArray -> array.pushArray(value)
    }
  }
}
