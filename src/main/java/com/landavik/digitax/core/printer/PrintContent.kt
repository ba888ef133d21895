/*
 * Describes printable content as a tree of text, divider, new-line and group nodes, which a
 * Builder assembles and process replays in order into a Processor. Each group carries an optional
 * font size and alignment that override the surrounding Context for its children, while unset
 * values are inherited. The root context is defaultContext adjusted by any options given when
 * building.
 */
package com.landavik.digitax.core.printer

class PrintContent private constructor(private val nodes: List<Node>, rootOptions: Options? = null) {
    enum class Alignment {
        Left,
        Center,
        Right,
    }

    enum class FontSize {
        Small,
        Medium,
        Large,
        XLarge,
    }

    data class Context(val fontSize: FontSize, val alignment: Alignment) {
        // Options left unset keep the values of this context.
        fun setOptions(options: Options) = Context(
            fontSize = options.fontSize ?: fontSize,
            alignment = options.alignment ?: alignment,
        )
    }

    private sealed class Node {
        class TextNode(val text: String) : Node()
        class GroupNode(val leafs: List<Node>, val options: Options = Options()) : Node()
        object DividerNode : Node()
        object NewLineNode : Node()
    }

    interface Processor {
        fun writeDivider()
        fun writeNewLine()
        fun writeText(text: String, context: Context)
    }

    class Builder(private val options: Options? = null) {
        private val nodes = mutableListOf<Node>()

        /**
         * Collects the block's nodes in a fresh child builder and appends them as one group; only
         * the fontSize and alignment given here apply to that group.
         */
        fun withOptions(fontSize: FontSize? = null, alignment: Alignment? = null, block: Builder.() -> Unit): Builder {
            val builder = Builder()

            builder.block()

            nodes.add(Node.GroupNode(builder.nodes, Options(fontSize, alignment)))
            return this
        }

        fun newLine() = nodes.add(Node.NewLineNode)

        fun divider() = nodes.add(Node.DividerNode)

        /**
         * Carriage returns are dropped and each piece between line feeds becomes its own TextNode
         * with no new line between them, so "a\r\nb" yields "a" and "b"; an empty string still
         * adds one empty TextNode.
         */
        fun text(text: String) {
            text.replace("\r", "").split("\n").forEach { nodes.add(Node.TextNode(it)) }
        }

        fun textLine(text: String) {
            text(text)

            newLine()
        }

        /**
         * Embeds another content as a group carrying its resolved root context, so it keeps its
         * own font size and alignment wherever it is inserted.
         */
        fun addContent(content: PrintContent) {
            nodes.add(
                Node.GroupNode(
                    content.nodes,
                    Options(
                        content.rootContext.fontSize,
                        content.rootContext.alignment
                    )
                )
            )
        }

        fun build() = PrintContent(nodes, options)
    }

    class Options(val fontSize: FontSize? = null, val alignment: Alignment? = null)

    private val rootContext: Context = if (rootOptions != null) defaultContext.setOptions(rootOptions) else defaultContext

    fun process(processor: Processor) {
        processNodes(nodes, processor, rootContext)
    }

    companion object {
        val defaultContext = Context(FontSize.Small, Alignment.Left)

        fun builder(options: Options? = null) = Builder(options)

        fun build(options: Options? = null, block: Builder.() -> Unit) = builder(options).apply(block).build()

        /**
         * Walks the tree depth first; a group's context applies only while its children are
         * processed, and the caller's context resumes afterwards.
         */
        private fun processNodes(nodes: List<Node>, processor: Processor, context: Context) {
            nodes.forEach { node ->
                when (node) {
                    is Node.GroupNode -> processNodes(node.leafs, processor, context.setOptions(node.options))
                    is Node.TextNode -> processor.writeText(node.text, context)
                    is Node.DividerNode -> processor.writeDivider()
                    is Node.NewLineNode -> processor.writeNewLine()
                }
            }
        }
    }
}
