/*
 * Builds, edits and serializes a tariff: a fixed 252-byte table of block0 questions followed by
 * per-block question entries. It also parses that same layout back from bytes. BlockDefinition is
 * the shared catalogue that Block0, addQuestion, asByteArray and the byte-array constructor all
 * consult. For each question id it gives a type, a default and, for block0, a byte offset and
 * width. The typed setters scale prices, offsets and VAT into integer question values and pass
 * them to addQuestion, which reduces boolean questions to their mask bit. asByteArray writes
 * block0 followed by one identifier word and the value bytes for each question, and checksum
 * computes a CRC over that output cut or zero-padded to 2048 bytes.
 */
package com.landavik.digitax.core.api.digitax

import com.caldeno.Crc16
import com.caldeno.CrcCalculator
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Objects

/**
 * Holds one tariff as two separate stores: block0, a packed byte table, and blocks, a map of
 * sparse per-block questions. isSve06 changes how setStartingPrice scales its input and clears two
 * block0 defaults at construction.
 */
class DigitaxTariff @JvmOverloads constructor(private var isSve06: Boolean = false) {
    /**
     * Maps block id to (question id to raw value). Key 0 here is an ordinary question block and is
     * not the block0 table. Values are stored already scaled and, for boolean types, already
     * reduced to their mask bit.
     */
    val blocks: MutableMap<Int, MutableMap<Int, Long>> = HashMap()

    /**
     * Created with every BlockDefinition default already written into its 252 bytes.
     */
    val block0: Block0 = Block0()

    init {
        // Sve06 tariffs clear questions 363 and 422 in block 0
        if (isSve06) {
            // This runs after Block0's constructor has applied the defaults, so these zeros
            // override them. Question 363 is a Bool5, so only bit 0x10 of its shared byte is
            // cleared and the other seven flags in that byte keep their values.
            block0.setValue(363, 0L)
            block0.setValue(422, 0L)
        }
    }

    /*
     * Get byte representation of tariff
     */
    val asByteArray: ByteArray
        get() {
            // Layout is the block0 bytes exactly as stored, then one entry for each question from
            // the questions property, in that property's order.
            val output = ByteArrayOutputStream()
            output.write(block0.data)

            for (question : Question in questions) {
                // The second identifier byte holds block+1 in its upper six bits, ORed with bits 8
                // and above of the id. For example, id 416 (0x1A0) in block 0 gives low byte 0xA0
                // and second byte (1 shl 2) or 1 = 0x05. Only six bits hold block+1, so only
                // blocks 0 to 62 round-trip.
                val block : Int = (question.block + 1 shl 2) and 0xFC or ((question.id shr 8) and 0x07)
                output.write(question.id and 0xFF)
                output.write(block)

                // Boolean questions take one byte each here, and that byte holds only their own
                // mask bit, unlike block0, where eight flags share one byte.
                val byteSize : Int = BlockDefinition.getByteSize(question.id)

                // For example, 600 in a UInt16 comes out as 0x58 0x02. Bytes beyond byteSize are
                // dropped, so 70000 written to a UInt16 comes out as 4464.
                var data : Long = question.value

                for(i in 0 until byteSize) { // Will write least significant bytes first
                    output.write(data.toInt() and 0xFF)
                    data = data shr 8
                }
            }

            // No zero identifier is appended. The constructor also stops at the end of its input,
            // and checksum's zero padding reads back as an end marker.
            return output.toByteArray()
        }
    val checksum: Long
        get() {
            // copyOf pads with zero bytes when the tariff is shorter than 2048 and cuts it when
            // longer, so the CRC always covers exactly 2048 bytes.
            val trimmedTariff: ByteArray = asByteArray.copyOf(2048)
            val calculator = CrcCalculator(Crc16.crc16Xmodem)
            // Each read of checksum builds asByteArray again, so it reflects every change made up
            // to that call.
            return calculator.Calc(trimmedTariff, 0, trimmedTariff.size)
        }
    /**
     * Parses the layout asByteArray produces. It delegates to the primary constructor with isSve06
     * false, so a parsed tariff scales starting prices by 10.
     */
    constructor(data: ByteArray) : this() {
        val tariff = BinaryReader(data)

        // The first 252 bytes replace the whole default table, so no BlockDefinition default
        // survives unless the input repeats it.
        block0.data = tariff.read(BlockDefinition.BLOCK_0_SIZE)
        block0.byteBuffer = ByteBuffer.wrap(block0.data) // Because it is using another buffer

        while(tariff.hasRemaining()) {
            val ident : Int = tariff.readUInt16().toInt()
            // A zero word also appears wherever the input was zero-padded, as in the buffer
            // checksum hashes.
            if(ident == 0) break // End of tariff

            // The low 10 bits are the question id and the top 6 are block+1. For example, a word
            // of 0x05A0 gives id 416 and block (1 - 1) = 0.
            var ID : Int = ident and 0x03FF // 10 bits
            val block : Int = (ident shr 10) - 1 // Remove +1 offset

            // An id with no definition makes BlockDefinition.get throw IllegalArgumentException
            // and aborts the whole parse.
            val type : Type = BlockDefinition.get(ID)

            // The type decides how many value bytes follow. Boolean questions are read as a full
            // byte, so any extra bits in that byte are kept as-is.
            val value : Long = when (type) {
                Type.UInt8,
                Type.Bool1, Type.Bool2, Type.Bool3, Type.Bool4, Type.Bool5,
                Type.Bool6, Type.Bool7, Type.Bool8 -> tariff.readUInt8().toLong()
                Type.UInt16 -> tariff.readUInt16().toLong()
                Type.UInt24 -> tariff.readUInt24().toLong()
            }
            // A repeated id in the same block overwrites the earlier value. A new block map is
            // created on first use.
            blocks.getOrPut(block) { HashMap() }[ID] = value
        }
    }
    /**
     * Returns a fresh Question built from the stored value. Changing its fields does not write
     * back to blocks. Returns null when either the block or the question is absent.
     */
    fun getQuestion(blockId: Int, questionId: Int): Question? {
        if (blocks.containsKey(blockId)) {
            val block = blocks[blockId]

            if(block!!.containsKey(questionId)) {
                val value = block[questionId]

                return Question(questionId, blockId, value!!)
            }
        }
        return null
    }

    /**
     * Returns the live inner map, so writes through it bypass addQuestion's boolean masking.
     */
    operator fun get(blockId: Int): MutableMap<Int, Long>? {
        return if (blocks.containsKey(blockId)) blocks[blockId] else null
    }

    /**
     * Ids are sorted within each block. Blocks follow the HashMap's iteration order, which this
     * code does not sort. Like getQuestion, it yields detached Question copies.
     */
    val questions: List<Question>
        get() = blocks.asSequence().flatMap { (key, value) ->
            value.asSequence().map { (id, value) -> Question(id, key, value) }.sortedBy { q -> q.id }
        }.toList()

    /**
     * The single write path for blocks that every setter uses. Unknown ids throw
     * IllegalArgumentException from BlockDefinition.get. Values for non-boolean types are stored
     * unchecked and are cut to the field width only when serialized.
     */
    fun addQuestion(blockId: Int, id: Int, value: Long) {
        var block : MutableMap<Int, Long>? = blocks[blockId]

        if(block == null) block = HashMap<Int, Long>()

        // A newly created map is empty, so this registers it. An existing empty map is just put
        // back under the same key.
        if(block!!.isEmpty()) blocks[blockId] = block

        val boolMask : Long = BlockDefinition.get(id).boolMask
        var boolValue : Long = value
        // Any positive value becomes the mask and anything else becomes 0. For example, id 36
        // (Bool7) set to 1 is stored as 0x40.
        if(boolMask > 0) boolValue = (if (value > 0) boolMask else 0)

        block[id] = boolValue
    }
    /**
     * Only the per-block questions are dropped. block0 keeps its current bytes.
     */
    fun clear() {
        blocks.clear()
    }

    fun setId(blockId: Int, id: Long) {
        require(id >= 0) { "name can't be negative." }

        // Ids above 9 are stored with an offset of 100
        val bsId : Long = (if (id > 9) id + 100 else id)
        // For example, 9 stays 9 while 10 becomes 110 and 12 becomes 112.
        addQuestion(blockId, 1, bsId)
    }

    fun setPricePerKm(blockId: Int, price: Float) {
        // The value is scaled by 100 and truncated toward zero. For example, 12.5 gives 1250 and
        // 0.999 gives 99.
        addQuestion(blockId, 2, (price * 100f).toLong())
    }

    fun setPricePerHour(blockId: Int, price: Float) {
        // The value is scaled by 10. For example, 400 gives 4000, the same as question 5's
        // default.
        addQuestion(blockId, 5, (price * 10f).toLong())
    }

    fun setPriceOfUnit(blockId: Int, price: Float) {
        // The fraction is truncated without scaling. For example, 2.9 stores 2.
        addQuestion(blockId, 8, price.toLong())
    }

    fun setStartingPrice(blockId: Int, price: Float) {
        // For example, 45.5 stores 4550 when isSve06 is true and 455 when it is false.
        addQuestion(blockId, 11, (price * if (isSve06) 100f else 10f).toLong())
    }

    fun setMinimumPrice(blockId: Int, price: Float) {
        // The value is scaled by 10 and truncated. For example, 7.5 stores 75.
        addQuestion(blockId, 12, (price * 10f).toLong())
    }

    fun setNightTimeOffset(blockId: Int, offset: Long) {
        require(offset >= 0) { "offset can't be negative" }

        // This writes the same question that setRateTimeOffset uses for timeControl 1.
        addQuestion(blockId, 41, offset)
    }

    fun setHolidayTimeOffset(blockId: Int, offset: Long) {
        // Unlike setNightTimeOffset this does not reject negatives. It writes the same question as
        // setRateTimeOffset with timeControl 2.
        addQuestion(blockId, 53, offset)
    }

    fun setRateTimeOffset(blockId: Int, timeControl: Int, offset: Long) {
        // A timeControl of 0 is a no-op. Values 1 to 8 select questions 41, 53, 64, 75, 86, 97,
        // 108 and 119, and any other value throws IllegalArgumentException.
        if(timeControl == 0) return

        val id : Int? = progQuestionMap[timeControl]
        requireNotNull(id) { "timeControl out of range" }

        addQuestion(blockId, id, offset)
    }

    fun setCrossSpeed(blockId: Int, crossSpeed: Long) {
        addQuestion(blockId, 199, crossSpeed)
    }

    fun setVat(blockId: Int, vat: Long) {
        // Only 0, 6 and 25 are accepted, and any other value throws IllegalArgumentException.
        require(vat in listOf<Long>(0, 6, 25)) { "Not a valid vat value" }

        val additionalVat : Long = (if (vat == 25L) 25 else 0).toLong()
        val reducedVat : Long = (if (vat == 6L) 6 else 0).toLong()

        // Both questions are always written, so switching rates clears the other one. For example,
        // 6 gives 416=600 and 417=0, 25 gives 416=0 and 417=2500, and 0 zeroes both.
        addQuestion(blockId, 416, reducedVat * 100)
        addQuestion(blockId, 417, additionalVat * 100)
    }

    fun setPrevBlock(blockId: Int, prevBlockId: Long) {
        // These two questions chain blocks together. Nothing here checks that the referenced block
        // exists.
        addQuestion(blockId, 13, prevBlockId)
    }

    fun setNextBlock(blockId: Int, nextBlockId: Long) {
        addQuestion(blockId, 14, nextBlockId)
    }

    fun setProgDatePriority(priority: List<Int>) {
        // This writes block0 directly, not a block map. A list of up to eight entries fills
        // questions 129 onward in order, and slots beyond the list keep their previous values.
        require(priority.size <= 8) { "Priority can't exceed the size: " + 8 }

        for (i in priority.indices) {
            val id = priority[i]
            // For example, [2, 1] sets question 129 to 2 and question 130 to 1 and leaves 131 to
            // 136 unchanged.
            block0.setValue(129 + i, id.toLong())
        }
    }

    /**
     * Event 1 to 4 selects a base question (139, 150, 161 or 172), and the other event fields sit
     * at fixed offsets from it. Questions 2 and 5 must already be set in blockId, normally by
     * setPricePerKm and setPricePerHour. If they are missing, an IllegalStateException is thrown
     * after the target and unit flag have already been stored.
     */
    fun setEvent(blockId: Int, eventQuestion: Int, eventValue: Float, eventValueType: EventValueType, targetBlockId: Int) {
        require(eventQuestionMap.containsKey(eventQuestion)) { "Missing id: $eventQuestion" }

        val id : Int? = eventQuestionMap[eventQuestion]

        // base+1 holds the target block id. Base question 139, for example, writes its target to
        // 140.
        addQuestion(blockId, id!! + EVENT_TARGET_QUESTION_OFFSET, targetBlockId.toLong())
        var value : Float = eventValue

        // Only the chosen unit's flag is written, and flags left by earlier calls for this event
        // stay as they were. The scaling gives, for example, Price 3.75 → 375, Distance 2.5 → 2500
        // and Time 15 → 900.
        if(eventValueType == EventValueType.Price) {
            addQuestion(blockId, id + EVENT_PRICE_QUESTION_OFFSET, 1)
            value *= 100f
        }
        else if(eventValueType == EventValueType.Distance) {
            addQuestion(blockId, id + EVENT_DISTANCE_QUESTION_OFFSET, 1)
            value *= 1000f
        }
        else if (eventValueType == EventValueType.Time) {
            addQuestion(blockId, id + EVENT_TIME_QUESTION_OFFSET, 1)
            value *= 60f
        }

        val priceUnitDistance : Question? = getQuestion(blockId, 2)

        checkNotNull(priceUnitDistance) { "Price on distance Question 2 not set" }

        var stopOnDistance : Long = 0L

        // A per-km price of zero or less sets the Bool7 flag at 36, stored as 0x40. Otherwise the
        // flag is cleared.
        if(priceUnitDistance.value <= 0) stopOnDistance = 1L

        addQuestion(blockId, 36, stopOnDistance)

        val priceUnitTime : Question? = getQuestion(blockId, 5)

        checkNotNull(priceUnitTime) { "Price on time Question 5 not set" }

        // A per-hour price of zero or less likewise sets the Bool8 flag at 37, stored as 0x80.
        val stopOnTime : Long = if (priceUnitTime.value > 0) 0L else 1L

        addQuestion(blockId, 37, stopOnTime)
        // The scaled amount goes into the UInt24 base question after rounding to the nearest whole
        // number.
        addQuestion(blockId, id, Math.round(value).toLong())

        val questions : MutableSet<Int> = HashSet()
        val targets : MutableSet<Int> = HashSet()

        // Scans all four events in this block and collects each event whose target question
        // exists, together with the target block it names.
        for(i in 1..4) {
            val question : Int? = eventQuestionMap[i]

            val quesById : Question? = getQuestion(blockId, question!! + EVENT_TARGET_QUESTION_OFFSET)
            if(quesById != null) {
                questions.add(question)
                targets.add(quesById.value.toInt())
            }
        }

        // Every target block gets a 0 for each collected event base question it lacks, and
        // addQuestion creates the block if needed. For example, when block 1 targets block 2 with
        // event 1, block 2 gets question 139 = 0 if it was absent.
        for(targetId : Int in targets) { // Fill missing questions
            for(questionId : Int in questions) {
                val question : Question? = getQuestion(targetId, questionId)
                if(question == null) addQuestion(targetId, questionId, 0)
            }
        }
    }

    /**
     * A fixed-size byte table where each block0 question sits at the offset
     * BlockDefinition.getByteIndex gives. Boolean questions are single bits within a shared byte.
     */
    class Block0 {
        /**
         * data and byteBuffer must wrap the same array, or reads and writes go to different bytes.
         * Whoever replaces data must rewrap it.
         */
        var data: ByteArray
        var byteBuffer: ByteBuffer

        constructor() {
            // The array starts zero-filled, and setDefaultValues then fills it from
            // BlockDefinition.
            data = ByteArray(BlockDefinition.BLOCK_0_SIZE) { i -> 0x00 }
            byteBuffer = ByteBuffer.wrap(data)

            setDefaultValues()
        }
        /**
         * Wraps the given array as-is, without applying defaults.
         */
        constructor(data: ByteArray) {
            this.data = data
            byteBuffer = ByteBuffer.wrap(data)
        }

        /**
         * Moves the shared buffer position to address and assembles byteSize bytes, lowest first.
         * For example, 0x58 0x02 reads as 600.
         */
        private fun readData(address: Int, byteSize: Int): Long {
            /*
             * Because the data given to this method is
             * always expected to be defined in little edian form.
             * We sort of reverse the byteBuffer to achieve
             * so becuase ByteBuffer.wrap will always
             * be put into big Edian
             */
            byteBuffer.position(address)

            var value : Long = 0L

            for (index : Int in 0 until byteSize) {
                val nextByte : Int = (byteBuffer.get().toInt() and 0xFF)
                // For byteSize up to 3 the mask keeps every bit of the shifted byte. For index 0
                // it is 0xFEFF, whose low eight bits are all set, so each byte is ORed in
                // unchanged.
                val position : Int = (nextByte shl (index * 8)) and ((0xFF shl ((index + 1) * 8)) - 1)
                value = value or position.toLong()
            }
            return value
        }
        /**
         * Writes byteSize bytes from the shared buffer position, lowest first. Any higher bytes of
         * value are dropped. For example, 1200 in two bytes writes 0xB0 0x04.
         */
        private fun writeData(address: Int, byteSize: Int, value: Long) {
            /*
             * Because the value given to this method is
             * always expected to be defined in little edian form.
             * We sort of reverse the byteBuffer to achieve
             * so becuase ByteBuffer.wrap will always
             * be put into big Edian
             */
            byteBuffer.position(address)

            var tempValue : Long = value

            for (index : Int in 0 until byteSize) {
                val chunk = (tempValue and 0xFF).toByte()
                byteBuffer.put(chunk)

                tempValue = tempValue shr 8
            }
        }
        /**
         * For boolean ids the result is the mask bit itself, not 1. For example, a set Bool5
         * returns 0x10.
         */
        fun getValue(id: Int): Long {
            val readData : Long = readData(BlockDefinition.getByteIndex(id), BlockDefinition.getByteSize(id))
            val boolMask : Long = BlockDefinition.get(id).boolMask

            if(boolMask > 0) {
                return readData and boolMask
            }
            return readData
        }

        /**
         * Boolean ids update only their own bit, and the rest of the byte shared with the other
         * seven flags is read back and preserved. Other ids overwrite their full width.
         */
        fun setValue(id: Int, value: Long) {
            val index: Int = BlockDefinition.getByteIndex(id)
            val byteSize: Int = BlockDefinition.getByteSize(id)
            val boolMask: Long = BlockDefinition.get(id).boolMask
            var boolValue: Long = value

            if (boolMask > 0) {
                val data: Long = readData(index, byteSize)
                // For example, with id 363 (Bool5, mask 0x10), an old byte of 0x14 and value 0,
                // the result is 0x00 or (0xEF and 0x14) = 0x04.
                boolValue = (boolMask and ((if (value > 0) 0xFF else 0x00).toLong()))
                        .or((0xFFL xor boolMask) and data)
            }
            writeData(index, byteSize, boolValue)
        }

        private fun setDefaultValues() {
            // The range stops at 428. Question 429's default is 0, which the zero-filled array
            // already holds. Each setValue recomputes byte offsets by scanning the whole table.
            for (id: Int in 1 until BlockDefinition.NUM_QUESTIONS) {
                setValue(id, BlockDefinition.getDefaultValue(id))
            }
        }
    }

    /**
     * Static catalogue of every question id. It defines each id's type and default, and from those
     * derives the block0 byte offset and width.
     */
    object BlockDefinition {
        /**
         * Also serves as the upper bound for setDefaultValues.
         */
        const val NUM_QUESTIONS : Int = 429
        private const val NUM_BLOCKS : Int = 63
        private const val FULL_BLOCK_SIZE : Int = 256
        /**
         * The length of the block0 prefix in serialized tariffs and of the Block0 default array.
         */
        const val BLOCK_0_SIZE : Int = 252

        /**
         * definitions and defaultValues are always filled together by addDef, so a key present in
         * one is present in the other.
         */
        private val definitions: MutableMap<Int, Type> = HashMap()
        private val defaultValues: MutableMap<Int, Long> = HashMap()

        /**
         * Boolean flags appear in runs of Bool1 to Bool8 on consecutive ids. Each run shares one
         * block0 byte, and Bool defaults are written as their mask value, for example 4 for Bool3.
         */
        init {
            addDef(1, Type.UInt8, 0)  // Tariff ID
            addDef(2, Type.UInt16, 0)
            addDef(3, Type.UInt16, 0)
            addDef(4, Type.UInt16, 0)
            addDef(5, Type.UInt16, 4000) // Price per hour, 1 deci. Euros
            addDef(6, Type.UInt16, 0)
            addDef(7, Type.UInt16, 0)
            addDef(8, Type.UInt16, 100) // Price per unit
            addDef(9, Type.UInt16, 0)
            addDef(10, Type.UInt16, 0)
            addDef(11, Type.UInt16, 0) // Starting price
            addDef(12, Type.UInt16, 0) // Minimum price in 0,1€
            addDef(13, Type.UInt8, 0) // Number of the previous block in the tariff chain
            addDef(14, Type.UInt8, 0) // Number of the next block in the tariff chain
            addDef(15, Type.UInt8, 1)
            addDef(16, Type.UInt8, 0)
            addDef(17, Type.UInt8, 0)
            addDef(18, Type.UInt8, 0)
            addDef(19, Type.UInt8, 0)
            addDef(20, Type.UInt8, 0)
            addDef(21, Type.UInt16, 0)
            addDef(22, Type.UInt8, 255)
            addDef(23, Type.UInt16, 0)
            addDef(24, Type.UInt8, 255)
            addDef(25, Type.UInt16, 1000)
            addDef(26, Type.UInt8, 255)
            addDef(27, Type.UInt16, 100)
            addDef(28, Type.UInt8, 255)
            addDef(29, Type.UInt24, 0)
            addDef(30, Type.Bool1, 0)
            addDef(31, Type.Bool2, 0)
            addDef(32, Type.Bool3, 4)
            addDef(33, Type.Bool4, 0)
            addDef(34, Type.Bool5, 16)
            addDef(35, Type.Bool6, 0)
            addDef(36, Type.Bool7, 0)
            addDef(37, Type.Bool8, 0)
            addDef(38, Type.UInt8, 0)
            addDef(39, Type.UInt8, 0)
            addDef(40, Type.UInt8, 0)
            addDef(41, Type.UInt8, 0) // Night time offset
            addDef(42, Type.UInt16, 0)
            addDef(43, Type.Bool1, 0)
            addDef(44, Type.Bool2, 0)
            addDef(45, Type.Bool3, 0)
            addDef(46, Type.Bool4, 0)
            addDef(47, Type.Bool5, 0)
            addDef(48, Type.Bool6, 0)
            addDef(49, Type.Bool7, 0)
            addDef(50, Type.Bool8, 0)
            addDef(51, Type.UInt8, 0)
            addDef(52, Type.UInt8, 0)
            addDef(53, Type.UInt8, 0) // Holiday time offset
            addDef(54, Type.UInt16, 0)
            addDef(55, Type.Bool1, 0)
            addDef(56, Type.Bool2, 0)
            addDef(57, Type.Bool3, 0)
            addDef(58, Type.Bool4, 0)
            addDef(59, Type.Bool5, 0)
            addDef(60, Type.Bool6, 0)
            addDef(61, Type.Bool7, 0)
            addDef(62, Type.Bool8, 0)
            addDef(63, Type.UInt8, 0)
            addDef(64, Type.UInt8, 0)
            addDef(65, Type.UInt16, 0)
            addDef(66, Type.Bool1, 0)
            addDef(67, Type.Bool2, 0)
            addDef(68, Type.Bool3, 0)
            addDef(69, Type.Bool4, 0)
            addDef(70, Type.Bool5, 0)
            addDef(71, Type.Bool6, 0)
            addDef(72, Type.Bool7, 0)
            addDef(73, Type.Bool8, 0)
            addDef(74, Type.UInt8, 0)
            addDef(75, Type.UInt8, 0)
            addDef(76, Type.UInt16, 0)
            addDef(77, Type.Bool1, 0)
            addDef(78, Type.Bool2, 0)
            addDef(79, Type.Bool3, 0)
            addDef(80, Type.Bool4, 0)
            addDef(81, Type.Bool5, 0)
            addDef(82, Type.Bool6, 0)
            addDef(83, Type.Bool7, 0)
            addDef(84, Type.Bool8, 0)
            addDef(85, Type.UInt8, 0)
            addDef(86, Type.UInt8, 0)
            addDef(87, Type.UInt16, 0)
            addDef(88, Type.Bool1, 0)
            addDef(89, Type.Bool2, 0)
            addDef(90, Type.Bool3, 0)
            addDef(91, Type.Bool4, 0)
            addDef(92, Type.Bool5, 0)
            addDef(93, Type.Bool6, 0)
            addDef(94, Type.Bool7, 0)
            addDef(95, Type.Bool8, 0)
            addDef(96, Type.UInt8, 0)
            addDef(97, Type.UInt8, 0)
            addDef(98, Type.UInt16, 0)
            addDef(99, Type.Bool1, 0)
            addDef(100, Type.Bool2, 0)
            addDef(101, Type.Bool3, 0)
            addDef(102, Type.Bool4, 0)
            addDef(103, Type.Bool5, 0)
            addDef(104, Type.Bool6, 0)
            addDef(105, Type.Bool7, 0)
            addDef(106, Type.Bool8, 0)
            addDef(107, Type.UInt8, 0)
            addDef(108, Type.UInt8, 0)
            addDef(109, Type.UInt16, 0)
            addDef(110, Type.Bool1, 0)
            addDef(111, Type.Bool2, 0)
            addDef(112, Type.Bool3, 0)
            addDef(113, Type.Bool4, 0)
            addDef(114, Type.Bool5, 0)
            addDef(115, Type.Bool6, 0)
            addDef(116, Type.Bool7, 0)
            addDef(117, Type.Bool8, 0)
            addDef(118, Type.UInt8, 0)
            addDef(119, Type.UInt8, 0)
            addDef(120, Type.UInt16, 0)
            addDef(121, Type.Bool1, 0)
            addDef(122, Type.Bool2, 0)
            addDef(123, Type.Bool3, 0)
            addDef(124, Type.Bool4, 0)
            addDef(125, Type.Bool5, 0)
            addDef(126, Type.Bool6, 0)
            addDef(127, Type.Bool7, 0)
            addDef(128, Type.Bool8, 0)
            addDef(129, Type.UInt8, 1) // Priority of first rate group
            addDef(130, Type.UInt8, 3) // Priority of second rate group
            addDef(131, Type.UInt8, 3)  // Priority of third rate group
            addDef(132, Type.UInt8, 3)  // Priority of fourth rate group
            addDef(133, Type.UInt8, 3)  // Priority of fifth rate group
            addDef(134, Type.UInt8, 3)  // Priority of sixth rate group
            addDef(135, Type.UInt8, 3)  // Priority of seventh rate group
            addDef(136, Type.UInt8, 3)  // Priority of eigth rate group
            addDef(137, Type.UInt8, 3)
            addDef(138, Type.UInt8, 0)
            addDef(139, Type.UInt24, 0)
            addDef(140, Type.UInt8, 0)
            addDef(141, Type.UInt8, 0)
            addDef(142, Type.Bool1, 0)
            addDef(143, Type.Bool2, 0)
            addDef(144, Type.Bool3, 0)
            addDef(145, Type.Bool4, 0)
            addDef(146, Type.Bool5, 0)
            addDef(147, Type.Bool6, 0)
            addDef(148, Type.Bool7, 0)
            addDef(149, Type.Bool8, 0)
            addDef(150, Type.UInt24, 0)
            addDef(151, Type.UInt8, 0)
            addDef(152, Type.UInt8, 0)
            addDef(153, Type.Bool1, 0)
            addDef(154, Type.Bool2, 0)
            addDef(155, Type.Bool3, 0)
            addDef(156, Type.Bool4, 0)
            addDef(157, Type.Bool5, 0)
            addDef(158, Type.Bool6, 0)
            addDef(159, Type.Bool7, 0)
            addDef(160, Type.Bool8, 0)
            addDef(161, Type.UInt24, 0)
            addDef(162, Type.UInt8, 0)
            addDef(163, Type.UInt8, 0)
            addDef(164, Type.Bool1, 0)
            addDef(165, Type.Bool2, 0)
            addDef(166, Type.Bool3, 0)
            addDef(167, Type.Bool4, 0)
            addDef(168, Type.Bool5, 0)
            addDef(169, Type.Bool6, 0)
            addDef(170, Type.Bool7, 0)
            addDef(171, Type.Bool8, 0)
            addDef(172, Type.UInt24, 0)
            addDef(173, Type.UInt8, 0)
            addDef(174, Type.UInt8, 0)
            addDef(175, Type.Bool1, 0)
            addDef(176, Type.Bool2, 0)
            addDef(177, Type.Bool3, 0)
            addDef(178, Type.Bool4, 0)
            addDef(179, Type.Bool5, 0)
            addDef(180, Type.Bool6, 0)
            addDef(181, Type.Bool7, 0)
            addDef(182, Type.Bool8, 0)
            addDef(183, Type.Bool1, 0)
            addDef(184, Type.Bool2, 0)
            addDef(185, Type.Bool3, 0)
            addDef(186, Type.Bool4, 0)
            addDef(187, Type.Bool5, 0)
            addDef(188, Type.Bool6, 0)
            addDef(189, Type.Bool7, 0)
            addDef(190, Type.Bool8, 0)
            addDef(191, Type.Bool1, 0)
            addDef(192, Type.Bool2, 0)
            addDef(193, Type.Bool3, 0)
            addDef(194, Type.Bool4, 0)
            addDef(195, Type.Bool5, 0)
            addDef(196, Type.Bool6, 0)
            addDef(197, Type.Bool7, 0)
            addDef(198, Type.Bool8, 0)
            addDef(199, Type.UInt8, 192)
            addDef(200, Type.UInt8, 0)
            addDef(201, Type.UInt8, 0)
            addDef(202, Type.Bool1, 0)
            addDef(203, Type.Bool2, 0)
            addDef(204, Type.Bool3, 0)
            addDef(205, Type.Bool4, 0)
            addDef(206, Type.Bool5, 0)
            addDef(207, Type.Bool6, 0)
            addDef(208, Type.Bool7, 0)
            addDef(209, Type.Bool8, 0)
            addDef(210, Type.UInt8, 19)
            addDef(211, Type.UInt8, 5)
            addDef(212, Type.Bool1, 1)
            addDef(213, Type.Bool2, 0)
            addDef(214, Type.Bool3, 0)
            addDef(215, Type.Bool4, 0)
            addDef(216, Type.Bool5, 0)
            addDef(217, Type.Bool6, 32)
            addDef(218, Type.Bool7, 0)
            addDef(219, Type.Bool8, 0)
            addDef(220, Type.UInt8, 0)
            addDef(221, Type.UInt8, 0)
            addDef(222, Type.UInt8, 128)
            addDef(223, Type.Bool1, 1)
            addDef(224, Type.Bool2, 0)
            addDef(225, Type.Bool3, 0)
            addDef(226, Type.Bool4, 0)
            addDef(227, Type.Bool5, 0)
            addDef(228, Type.Bool6, 0)
            addDef(229, Type.Bool7, 0)
            addDef(230, Type.Bool8, 0)
            addDef(231, Type.UInt8, 0)
            addDef(232, Type.UInt8, 0)
            addDef(233, Type.UInt8, 128)
            addDef(234, Type.Bool1, 0)
            addDef(235, Type.Bool2, 0)
            addDef(236, Type.Bool3, 0)
            addDef(237, Type.Bool4, 0)
            addDef(238, Type.Bool5, 0)
            addDef(239, Type.Bool6, 0)
            addDef(240, Type.Bool7, 0)
            addDef(241, Type.Bool8, 0)
            addDef(242, Type.UInt8, 0)
            addDef(243, Type.UInt8, 0)
            addDef(244, Type.UInt8, 0)
            addDef(245, Type.Bool1, 0)
            addDef(246, Type.Bool2, 0)
            addDef(247, Type.Bool3, 0)
            addDef(248, Type.Bool4, 0)
            addDef(249, Type.Bool5, 0)
            addDef(250, Type.Bool6, 0)
            addDef(251, Type.Bool7, 0)
            addDef(252, Type.Bool8, 0)
            addDef(253, Type.UInt8, 0)
            addDef(254, Type.UInt8, 0)
            addDef(255, Type.UInt8, 0)
            addDef(256, Type.Bool1, 0)
            addDef(257, Type.Bool2, 0)
            addDef(258, Type.Bool3, 0)
            addDef(259, Type.Bool4, 0)
            addDef(260, Type.Bool5, 0)
            addDef(261, Type.Bool6, 0)
            addDef(262, Type.Bool7, 0)
            addDef(263, Type.Bool8, 0)
            addDef(264, Type.UInt8, 0)
            addDef(265, Type.UInt8, 0)
            addDef(266, Type.UInt8, 0)
            addDef(267, Type.Bool1, 0)
            addDef(268, Type.Bool2, 0)
            addDef(269, Type.Bool3, 4)
            addDef(270, Type.Bool4, 0)
            addDef(271, Type.Bool5, 16)
            addDef(272, Type.Bool6, 0)
            addDef(273, Type.Bool7, 64)
            addDef(274, Type.Bool8, 0)
            addDef(275, Type.Bool1, 0)
            addDef(276, Type.Bool2, 0)
            addDef(277, Type.Bool3, 0)
            addDef(278, Type.Bool4, 0)
            addDef(279, Type.Bool5, 0)
            addDef(280, Type.Bool6, 0)
            addDef(281, Type.Bool7, 0)
            addDef(282, Type.Bool8, 0)
            addDef(283, Type.UInt8, 0)
            addDef(284, Type.UInt8, 0)
            addDef(285, Type.UInt8, 255)
            addDef(286, Type.UInt8, 20)
            addDef(287, Type.Bool1, 0)
            addDef(288, Type.Bool2, 0)
            addDef(289, Type.Bool3, 0)
            addDef(290, Type.Bool4, 0)
            addDef(291, Type.Bool5, 16)
            addDef(292, Type.Bool6, 0)
            addDef(293, Type.Bool7, 0)
            addDef(294, Type.Bool8, 0)
            addDef(295, Type.UInt16, 0)
            addDef(296, Type.UInt8, 0)
            addDef(297, Type.UInt16, 0)
            addDef(298, Type.UInt8, 1)
            addDef(299, Type.UInt8, 1)
            addDef(300, Type.UInt8, 1)
            addDef(301, Type.UInt8, 1)
            addDef(302, Type.Bool1, 0)
            addDef(303, Type.Bool2, 2)
            addDef(304, Type.Bool3, 0)
            addDef(305, Type.Bool4, 0)
            addDef(306, Type.Bool5, 0)
            addDef(307, Type.Bool6, 0)
            addDef(308, Type.Bool7, 0)
            addDef(309, Type.Bool8, 0)
            addDef(310, Type.UInt16, 0)
            addDef(311, Type.Bool1, 1)
            addDef(312, Type.Bool2, 2)
            addDef(313, Type.Bool3, 0)
            addDef(314, Type.Bool4, 0)
            addDef(315, Type.Bool5, 0)
            addDef(316, Type.Bool6, 0)
            addDef(317, Type.Bool7, 0)
            addDef(318, Type.Bool8, 0)
            addDef(319, Type.Bool1, 0)
            addDef(320, Type.Bool2, 0)
            addDef(321, Type.Bool3, 0)
            addDef(322, Type.Bool4, 0)
            addDef(323, Type.Bool5, 0)
            addDef(324, Type.Bool6, 0)
            addDef(325, Type.Bool7, 0)
            addDef(326, Type.Bool8, 0)
            addDef(327, Type.Bool1, 0)
            addDef(328, Type.Bool2, 0)
            addDef(329, Type.Bool3, 0)
            addDef(330, Type.Bool4, 0)
            addDef(331, Type.Bool5, 16)
            addDef(332, Type.Bool6, 0)
            addDef(333, Type.Bool7, 0)
            addDef(334, Type.Bool8, 128)
            addDef(335, Type.Bool1, 0)
            addDef(336, Type.Bool2, 2)
            addDef(337, Type.Bool3, 0)
            addDef(338, Type.Bool4, 0)
            addDef(339, Type.Bool5, 0)
            addDef(340, Type.Bool6, 0)
            addDef(341, Type.Bool7, 64)
            addDef(342, Type.Bool8, 0)
            addDef(343, Type.Bool1, 0)
            addDef(344, Type.Bool2, 0)
            addDef(345, Type.Bool3, 0)
            addDef(346, Type.Bool4, 0)
            addDef(347, Type.Bool5, 0)
            addDef(348, Type.Bool6, 0)
            addDef(349, Type.Bool7, 0)
            addDef(350, Type.Bool8, 0)
            addDef(351, Type.Bool1, 0)
            addDef(352, Type.Bool2, 2)
            addDef(353, Type.Bool3, 0)
            addDef(354, Type.Bool4, 0)
            addDef(355, Type.Bool5, 0)
            addDef(356, Type.Bool6, 32)
            addDef(357, Type.Bool7, 0)
            addDef(358, Type.Bool8, 0)
            addDef(359, Type.Bool1, 0)
            addDef(360, Type.Bool2, 0)
            addDef(361, Type.Bool3, 4)
            addDef(362, Type.Bool4, 0)
            addDef(363, Type.Bool5, 16)
            addDef(364, Type.Bool6, 0)
            addDef(365, Type.Bool7, 0)
            addDef(366, Type.Bool8, 0)
            addDef(367, Type.Bool1, 0)
            addDef(368, Type.Bool2, 0)
            addDef(369, Type.Bool3, 0)
            addDef(370, Type.Bool4, 0)
            addDef(371, Type.Bool5, 16)
            addDef(372, Type.Bool6, 32)
            addDef(373, Type.Bool7, 64)
            addDef(374, Type.Bool8, 128)
            addDef(375, Type.Bool1, 1)
            addDef(376, Type.Bool2, 0)
            addDef(377, Type.Bool3, 4)
            addDef(378, Type.Bool4, 8)
            addDef(379, Type.Bool5, 16)
            addDef(380, Type.Bool6, 0)
            addDef(381, Type.Bool7, 64)
            addDef(382, Type.Bool8, 0)
            addDef(383, Type.Bool1, 1)
            addDef(384, Type.Bool2, 2)
            addDef(385, Type.Bool3, 0)
            addDef(386, Type.Bool4, 0)
            addDef(387, Type.Bool5, 0)
            addDef(388, Type.Bool6, 0)
            addDef(389, Type.Bool7, 0)
            addDef(390, Type.Bool8, 0)
            addDef(391, Type.UInt8, 2)
            addDef(392, Type.UInt16, 200)
            addDef(393, Type.UInt8, 2)
            addDef(394, Type.UInt16, 200)
            addDef(395, Type.UInt24, 0)
            addDef(396, Type.UInt24, 0)
            addDef(397, Type.UInt24, 0)
            addDef(398, Type.UInt16, 0)
            addDef(399, Type.UInt8, 0)
            addDef(400, Type.UInt8, 0)
            addDef(401, Type.UInt8, 0)
            addDef(402, Type.UInt8, 0)
            addDef(403, Type.UInt8, 158)
            addDef(404, Type.UInt8, 0)
            addDef(405, Type.UInt8, 0)
            addDef(406, Type.UInt8, 4)
            addDef(407, Type.UInt8, 0)
            addDef(408, Type.UInt8, 0)
            addDef(409, Type.UInt8, 0)
            addDef(410, Type.UInt8, 0)
            addDef(411, Type.UInt16, 1000)
            addDef(412, Type.UInt16, 0)
            addDef(413, Type.UInt16, 0)
            addDef(414, Type.UInt16, 0)
            addDef(415, Type.UInt16, 0)
            addDef(416, Type.UInt16, 600) // vat rate in 0.01%
            addDef(417, Type.UInt16, 2500) // vat rate for additional purchases in 0.01%
            addDef(418, Type.UInt16, 0)
            addDef(419, Type.UInt16, 0)
            addDef(420, Type.UInt16, 0)
            addDef(421, Type.UInt16, 0)
            addDef(422, Type.UInt16, 1200)
            addDef(423, Type.UInt16, 0)
            addDef(424, Type.UInt16, 0)
            addDef(425, Type.UInt16, 0)
            addDef(426, Type.UInt24, 0)
            addDef(427, Type.UInt24, 0)
            addDef(428, Type.UInt24, 0)
            addDef(429, Type.UInt24, 0)
        }

        /**
         * Redefining an id would replace both its type and its default.
         */
        private fun addDef(id: Int, type: Type, defaultValue: Long) {
            definitions[id] = type
            defaultValues[id] = defaultValue
        }
        /**
         * Ids without a definition, such as 0 or anything above 429, throw
         * IllegalArgumentException.
         */
        operator fun get(id: Int): Type {
            require(defaultValues.containsKey(id)) { "Missing id: $id" }
            return definitions[id]!!
        }
        fun getDefaultValue(id: Int): Long {
            require(defaultValues.containsKey(id)) { "Missing id: $id" }
            return defaultValues[id]!!
        }
        /**
         * Sums the widths of every id below this one and scans the whole map on each call. Bool1
         * to Bool7 add nothing and Bool8 adds 1, so a run of eight flags shares one byte. For
         * example, ids 1 to 29 total 46 bytes, so ids 30 to 37 all sit at offset 46 and id 38 sits
         * at 47.
         */
        fun getByteIndex(id: Int): Int {
            val byteIndex : Int = definitions.asSequence().filter { (nid, _) ->
                nid < id
            }.map { (_, value) ->
                when(value) {
                    Type.Bool1,Type.Bool2,Type.Bool3,Type.Bool4,
                    Type.Bool5,Type.Bool6,Type.Bool7 -> 0
                    Type.Bool8,Type.UInt8 -> 1
                    Type.UInt16 -> 2
                    Type.UInt24 -> 3
                    else -> throw IllegalArgumentException("Can't getByteIndex()")
                }
            }.sum()
            return byteIndex
        }
        /**
         * Every boolean type occupies one byte. An id without a definition throws
         * IllegalArgumentException.
         */
        fun getByteSize(id: Int): Int {
            when(definitions[id]) {
                Type.Bool1,
                Type.Bool2,
                Type.Bool3,
                Type.Bool4,
                Type.Bool5,
                Type.Bool6,
                Type.Bool7,
                Type.Bool8,
                Type.UInt8 -> return 1
                Type.UInt16 -> return 2
                Type.UInt24 -> return 3
                else -> throw IllegalArgumentException()
            }
        }
    }

    /**
     * boolMask is 0 for integer types and a single bit for boolean types. Code across this class
     * tests boolMask > 0 to choose bit handling.
     */
    enum class Type(val boolMask : Long) {
        UInt8(0),
        UInt16(0),
        UInt24(0),

        Bool1(0x01),
        Bool2(0x02),
        Bool3(0x04),
        Bool4(0x08),
        Bool5(0x10),
        Bool6(0x20),
        Bool7(0x40),
        Bool8(0x80)
    }

    /**
     * Selects which flag question setEvent sets and the factor it scales by: 100 for Price, 1000
     * for Distance and 60 for Time.
     */
    enum class EventValueType {
        Price,
        Distance,
        Time
    }

    /*
     * A question outside block 0 is stored as an identifier word followed by its value,
     * least significant byte first (1 to 3 bytes):
     * [identifier (10 bits) | block + 1 (6 bits)] [value...]
     *        val & 0x3FF       (val >> 10) - 1
     */
    class Question(var id: Int, var block: Int, var value: Long) {
        /**
         * Equality covers id, block and value. Because all three are var, changing a Question
         * already placed in a hash set breaks its lookup.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            other as Question
            return id == other.id && block == other.block && value == other.value
        }

        override fun hashCode(): Int {
            return Objects.hash(id, block, value)
        }
    }

    /**
     * Event bases are 11 ids apart. Each base is followed by a UInt8 target, a UInt8 and then a
     * Bool run, so offsets 4, 5 and 6 fall on the Bool2, Bool3 and Bool4 flags.
     */
    companion object {
        private const val EVENT_DISTANCE_QUESTION_OFFSET : Int = 4
        private const val EVENT_PRICE_QUESTION_OFFSET : Int = 6
        private const val EVENT_TARGET_QUESTION_OFFSET : Int = 1
        private const val EVENT_TIME_QUESTION_OFFSET : Int = 5

        /**
         * Event numbers 1 to 4, as passed to setEvent, mapped to their UInt24 base question.
         */
        private val eventQuestionMap: Map<Int, Int> = hashMapOf(
            1 to 139,
            2 to 150,
            3 to 161,
            4 to 172
        )

        /**
         * Maps timeControl 1 to 8 to the UInt8 offset question of each rate group. Entries 1 and 2
         * are the same questions the night and holiday setters write.
         */
        private val progQuestionMap: Map<Int, Int> = hashMapOf(
            1 to 41,
            2 to 53,
            3 to 64,
            4 to 75,
            5 to 86,
            6 to 97,
            7 to 108,
            8 to 119
        )
    }
}
