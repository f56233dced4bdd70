package tech.jalvalor.cracklertbsdk.vast

import java.io.Serializable
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource

/**
 * What the ads read of a VAST document: its linear creative, if any, and its Error URLs. It
 * travels to the show activities as an Intent extra.
 */
data class VastAd(
    val creative: VastCreative?,
    val errorUrls: List<String>,
) : Serializable {

    companion object {
        /** Parses VAST XML; null when the markup is not a VAST document. */
        fun parse(xml: String): VastAd? = try {
            val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InputSource(StringReader(xml.trim())))
            if (document.documentElement.nodeName != "VAST") {
                null
            } else {
                val creative = if (document.getElementsByTagName("Linear").length > 0) {
                    VastCreative(
                        mediaFiles = document.texts("MediaFile"),
                        clickThrough = document.texts("ClickThrough").firstOrNull()
                    )
                } else {
                    null
                }
                VastAd(creative, document.texts("Error"))
            }
        } catch (_: Exception) {
            null
        }

        private fun Document.texts(tag: String): List<String> {
            val nodes = getElementsByTagName(tag)
            return (0 until nodes.length).map { nodes.item(it).textContent.trim() }.filter { it.isNotEmpty() }
        }
    }
}

/** A linear creative: its media file URLs and its click-through URL. */
data class VastCreative(
    val mediaFiles: List<String>,
    val clickThrough: String?,
) : Serializable
