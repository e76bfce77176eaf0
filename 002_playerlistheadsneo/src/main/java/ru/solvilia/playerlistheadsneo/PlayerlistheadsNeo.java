/*
 * Marks this class as the NeoForge mod entry point under the id held in MODID.
 */
package ru.solvilia.playerlistheadsneo;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(PlayerlistheadsNeo.MODID)
public class PlayerlistheadsNeo
{
    public static final String MODID = "playerlistheadsneo";
    private static final Logger LOGGER = LogUtils.getLogger();
}
