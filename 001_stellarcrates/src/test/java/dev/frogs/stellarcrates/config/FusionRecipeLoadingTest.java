/*
 * Checks how a fusion recipe file is read. Each test writes one YAML file into a fresh config
 * directory and reads the validation report. Input counts that are zero, negative or not numbers
 * are dropped without an error. A recipe left with no inputs is refused as a whole.
 */
package dev.frogs.stellarcrates.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.frogs.stellarcrates.model.CrateModels;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** fusions/*.yml: which input counts a recipe keeps (missing crates: ConfigValidationTest). */
class FusionRecipeLoadingTest {
    /**
     * Every call points the config directory at a new temp folder, so tests share no files. The
     * recipe id comes from the file name forge.yml, as the error in the second test shows.
     */
    static CrateModels.ValidationReport withFusion(String yaml) throws Exception {
        Path config = Files.createTempDirectory("stellar-fusion");
        FMLPaths.CONFIGDIR.set(config);
        ConfigManager.ensureDefaults();
        Path fusions = Files.createDirectories(ConfigManager.root().resolve("fusions"));
        Files.writeString(fusions.resolve("forge.yml"), yaml);
        return ConfigManager.validate(ConfigManager.root());
    }

    @Test
    void aRecipeLoadsWithNamespacedIdsAndOnlyPositiveCounts() throws Exception {
        CrateModels.ValidationReport report = withFusion(
                "fusion:\n  inputs: {starter: 3, stellar_crates:nowhere: 0, other: many}\n  result: STARTER\n");
        assertEquals(List.of(), report.errors());
        CrateModels.FusionRecipeDefinition recipe = report.candidate().fusions().values().iterator().next();
        // The bare id starter gains the stellar_crates namespace and STARTER is lowercased. The
        // zero count and the non-numeric input are gone.
        assertEquals(Map.of("stellar_crates:starter", 3), recipe.inputs());
        assertEquals("stellar_crates:starter", recipe.resultCrateId());
    }

    @Test
    void aRecipeWithNoPositiveCountLeftIsRefused() throws Exception {
        CrateModels.ValidationReport empty = withFusion("inputs: {stellar_crates:starter: -1, starter: 0}\nresult: stellar_crates:starter\n");
        assertNull(empty.candidate());
        assertEquals(List.of("Fusion recipe stellar_crates:forge requires inputs"), empty.errors());
    }
}
