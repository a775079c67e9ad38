/*
 * Supplies the pixel data for region icons on the client. Custom icons are decoded from PNG bytes
 * into a UUID-keyed map, while predefined icons are built on every request from small character
 * grids through a fixed palette. Lookup by RegionIconRef picks between the two, falling back to
 * the predefined "pin" when a custom icon cannot be found.
 */
package com.example.xaeroregions.client

import com.example.xaeroregions.common.region.PredefinedPointIcons
import com.example.xaeroregions.common.region.RegionIconKind
import com.example.xaeroregions.common.region.RegionIconRef
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.HashMap
import java.util.UUID
import javax.imageio.ImageIO

object ClientIconCache {
    /**
     * Holds only icons that decoded successfully; entries are never removed here.
     */
    private val custom = HashMap<UUID, PixelIcon>()

    fun putCustom(id: UUID, bytes: ByteArray) {
        // ImageIO.read returns null when no reader recognises the bytes, in which case nothing is
        // stored and the id stays unknown.
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return
        custom[id] = image.toPixelIcon()
    }

    fun hasCustom(id: UUID): Boolean = custom.containsKey(id)

    fun predefinedIds(): List<String> = PredefinedPointIcons.IDS

    fun icon(ref: RegionIconRef): PixelIcon = when (ref.kind) {
        // A custom ref whose id is absent, unparseable or not yet cached falls back to "pin"; that
        // id has no branch of its own, so it is drawn with the default pattern.
        RegionIconKind.CUSTOM -> ref.customIdOrNull()?.let { custom[it] } ?: predefined("pin")
        else -> predefined(ref.id)
    }

    private fun BufferedImage.toPixelIcon(): PixelIcon {
        val pixels = IntArray(width * height)
        // Reads the whole image as ARGB ints in row-major order, using the width as the scan
        // stride, so pixel (x, y) lands at index y * width + x.
        getRGB(0, 0, width, height, pixels, 0, width)
        return PixelIcon(width, height, pixels)
    }

    /**
     * A new pattern is built for each call rather than cached, and any id not listed here,
     * including unknown ones, gets the default pattern.
     */
    private fun predefined(id: String): PixelIcon = when (id) {
        "home" -> pattern(
            "...RR...",
            "..RRRR..",
            ".RBBBBR.",
            "RRBBBBRR",
            "..BYYB..",
            "..BYYB..",
            "..BBBB..",
            "........"
        )
        "shop" -> pattern(
            "RRYYRRYY",
            "RRYYRRYY",
            "BBBBBBBB",
            "B......B",
            "B..YY..B",
            "B..YY..B",
            "BBBBBBBB",
            "........"
        )
        "castle" -> pattern(
            "D.D..D.D",
            "DDDDDDDD",
            "D.DDDD.D",
            "D.DDDD.D",
            "D.DYYD.D",
            "D.DYYD.D",
            "DDDDDDDD",
            "........"
        )
        "tree" -> pattern(
            "...GG...",
            "..GGGG..",
            ".GGGGGG.",
            "GGGGGGGG",
            "..GGGG..",
            "...YY...",
            "...YY...",
            "..YYYY.."
        )
        "mine" -> pattern(
            "DDDDDDDD",
            "D......D",
            ".D.WW.D.",
            "..DWWD..",
            "..DWWD..",
            ".D.WW.D.",
            "D......D",
            "DDDDDDDD"
        )
        "portal" -> pattern(
            "..PPPP..",
            ".PCCCCP.",
            "PCCPPCCP",
            "PCPCCPCP",
            "PCPCCPCP",
            "PCCPPCCP",
            ".PCCCCP.",
            "..PPPP.."
        )
        "quest" -> pattern(
            "..YYYY..",
            ".YY..YY.",
            "....YY..",
            "...YY...",
            "...YY...",
            "........",
            "...YY...",
            "...YY..."
        )
        "town" -> pattern(
            "..BBBB..",
            ".BBBBBB.",
            "BBYBBYBB",
            "BBBBBBBB",
            "BBYYYYBB",
            "BBYBBYBB",
            "BBYBBYBB",
            "BBBBBBBB"
        )
        "cave" -> pattern(
            "..DDDD..",
            ".DDDDDD.",
            "DD....DD",
            "D......D",
            "D......D",
            "DD....DD",
            ".DDDDDD.",
            "..DDDD.."
        )
        "farm" -> pattern(
            "GGGGGGGG",
            "GYYGYYGG",
            "GYYGYYGG",
            "GGGGGGGG",
            "GYYGYYGG",
            "GYYGYYGG",
            "GGGGGGGG",
            "........"
        )
        "water" -> pattern(
            "........",
            "...BB...",
            "..BBBB..",
            ".BBBBBB.",
            "BBBBBBBB",
            ".BBBBBB.",
            "..BBBB..",
            "........"
        )
        "danger" -> pattern(
            "...Y....",
            "..YYY...",
            ".YYRYY..",
            "YYRRRYY.",
            "YYRRRYY.",
            ".YYRYY..",
            "..YYY...",
            "...Y...."
        )
        "resource" -> pattern(
            "...GG...",
            "..GGGG..",
            ".GGWWGG.",
            "GGWWWWGG",
            "GGWWWWGG",
            ".GGWWGG.",
            "..GGGG..",
            "...GG..."
        )
        "dungeon" -> pattern(
            "RRRRRRRR",
            "R......R",
            "R.RRRR.R",
            "R.R..R.R",
            "R.R..R.R",
            "R.RRRR.R",
            "R......R",
            "RRRRRRRR"
        )
        else -> pattern(
            "...RR...",
            "..RRRR..",
            ".RRRRRR.",
            ".RRRRRR.",
            "..RRRR..",
            "...RR...",
            "...RR...",
            "...RR..."
        )
    }

    // Builds an icon from character rows; short rows are padded with transparent pixels.
    private fun pattern(vararg rows: String): PixelIcon {
        // Colours are ARGB with full alpha for every letter, and '.' maps to 0, which is fully
        // transparent.
        val palette = mapOf(
            'R' to 0xFFFF4A4A.toInt(),
            'B' to 0xFF4A90E2.toInt(),
            'Y' to 0xFFFFD166.toInt(),
            'G' to 0xFF5FBF6A.toInt(),
            'W' to 0xFFE6F4FF.toInt(),
            'P' to 0xFF9B5DE5.toInt(),
            'C' to 0xFF4DE1FF.toInt(),
            'D' to 0xFF5C6670.toInt(),
            '.' to 0x00000000
        )
        // Width is the longest row, so rows of unequal length still produce a rectangular grid.
        val width = rows.maxOf { it.length }
        val pixels = IntArray(width * rows.size)
        rows.forEachIndexed { rowIndex, row ->
            for (x in 0 until width) {
                val color = row.getOrElse(x) { '.' }
                // Any character missing from the palette also becomes 0. For rows "RR" and "R",
                // width is 2 and index 1 * 2 + 1 = 3 is transparent.
                pixels[rowIndex * width + x] = palette[color] ?: 0
            }
        }
        // Height equals the number of rows passed in; an empty argument list would make maxOf
        // throw.
        return PixelIcon(width, rows.size, pixels)
    }
}
