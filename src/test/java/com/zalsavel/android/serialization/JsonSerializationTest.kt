/*
 * Tests the JSON serializer and deserializer on classes whose fields carry key annotations. An
 * object is written to a string, the exact text is checked, and the text is read back into the
 * same class. Other tests read a generic list through a type wrapper, build a JSON tree, decode
 * escapes, reject malformed text and write a primitive array.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonSerializationTest {

    enum class Kind { CARD, CASH }

    class Line(
        @field:JsonSerialize("name") val name: String,
        @field:JsonSerialize("amount") val amount: Long,
    )

    class Receipt(
        @field:JsonSerialize("kind") val kind: Kind,
        @field:JsonSerialize("paid") val paid: Boolean,
        @field:JsonSerialize("lines") val lines: List<Line>,
        @field:JsonSerialize("tags") val tags: Map<String, Int>,
        @field:JsonSerialize("note") val note: String?,
    )

    @Test
    fun `annotated fields are written under their keys, and read back into the same object`() {
        val receipt = Receipt(Kind.CARD, true, listOf(Line("ride", 24950), Line("tip", 500)), mapOf("zone" to 2), null)

        val json = JsonSerializer.serializeToString(receipt)

        assertEquals(
            """{"kind":"CARD","paid":true,"lines":[{"name":"ride","amount":24950},{"name":"tip","amount":500}],"tags":{"zone":2},"note":null}""",
            json,
        )
        val back = JsonDeserializer.create().deserialize(json, Receipt::class)
        assertEquals(Kind.CARD, back.kind)
        assertEquals(true, back.paid)
        /**
         * Amounts come back as Long, matching the declared field type.
         */
        assertEquals(listOf("ride" to 24950L, "tip" to 500L), back.lines.map { it.name to it.amount })
        assertEquals(mapOf("zone" to 2), back.tags)
        assertEquals(null, back.note)
    }

    @Test
    fun `generic targets, escapes and numbers are read as written`() {
        val json = """ [ {"name":"caf\u00e9 \"A\"\n","amount":3000000000} ] """

        // The anonymous subclass keeps the List<Line> type argument, which a plain class reference
        // would lose.
        val lines = JsonDeserializer.create().deserialize(json, object : JsonDeserializer.TypeWrapper<List<Line>>() {})

        assertEquals("café \"A\"\n", lines.single().name)
        assertEquals(3000000000L, lines.single().amount)
    }

    @Test
    fun `a JSON tree keeps objects, arrays and primitives`() {
        val tree = JsonDeserializer.create().deserialize("""{"a":[1,2.5,"x",false,null],"b":{}}""", JsonObject::class)

        val array = tree["a"] as JsonArray
        // The whole number 1 must come back as an Int, because Int 1 does not equal Long 1 here.
        assertEquals(listOf(1, 2.5, "x", false), array.values.take(4).map { (it as JsonPrimitive).value })
        // A JSON null in an array becomes a JsonNull element.
        assertTrue(array[4] is JsonNull)
        assertEquals("{}", tree["b"].toString())
    }

    @Test(expected = IOException::class)
    fun `malformed text is an error`() {
        // The trailing comma makes the text invalid, and that must surface as an IOException.
        JsonDeserializer.create().deserialize("""{"a":1,}""", JsonObject::class)
    }

    @Test
    fun `a form feed escape is read`() {
        val tree = JsonDeserializer.create().deserialize("""{"a":"x\fy"}""", JsonObject::class)

        // \f stands for U+000C.
        assertEquals("x\u000Cy", (tree["a"] as JsonPrimitive).value)
    }

    @Test
    fun `a primitive array is written as an array`() {
        // An IntArray is written as a JSON array of its numbers.
        assertEquals("[1,2]", JsonSerializer.serializeToString(intArrayOf(1, 2)))
    }
}
