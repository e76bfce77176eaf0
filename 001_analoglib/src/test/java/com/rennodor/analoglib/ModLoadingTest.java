/*
 * Starts the client with no media programs and checks that both mods appear in its printed output
 * and that a first launch leaves an analoglib config file holding the globalVolume option.
 */
package com.rennodor.analoglib;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.main.Main;

class ModLoadingTest {
	@Test
	void bothModsLoadFromTheirMetadataAndTheConfigFileIsCreated() throws Exception {
		Path gameDir = TestGame.start(false, false);
		List<String> out = Main.output();
		assertTrue(out.stream().anyMatch(l -> l.contains("analoglib")), out.toString());
		assertTrue(out.stream().anyMatch(l -> l.contains("playerlistheadsneo")), out.toString());
		// AnalogLib.init loads the config, and the first load writes the file with every option.
		try (var files = Files.list(gameDir.resolve("config"))) {
			// Any config file whose name begins with analoglib counts; orElseThrow fails the test
			// when none exists.
			Path config = files.filter(p -> p.getFileName().toString().startsWith("analoglib")).findFirst().orElseThrow();
			assertTrue(Files.readString(config).contains("globalVolume"));
		}
	}
}
