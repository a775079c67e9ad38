package com.example.xaeroregions.network

import com.example.xaeroregions.XaeroRegionsMod
import net.minecraft.resources.ResourceLocation

/**
 * The payload id "xaeroregions:<path>".
 */
fun id(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath(XaeroRegionsMod.MOD_ID, path)
