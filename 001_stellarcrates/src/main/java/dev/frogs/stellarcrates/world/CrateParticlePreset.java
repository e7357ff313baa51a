/*
 * Holds a fixed catalogue of named crate particle effects and draws them in a level. Each preset
 * pairs two particle ids with a geometric Pattern, a point count, a radius and a height. The
 * static block indexes the list by id and refuses duplicate ids or any total other than 50.
 * Callers resolve a preset with get, which throws on an unknown id, or with forTheme, which falls
 * back to cosmic_default. They then call emit repeatedly with a world position and tick: phase
 * advances with the tick, the pattern places each point, and particles alternate between the two
 * types.
 */
package dev.frogs.stellarcrates.world;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class CrateParticlePreset {
   /**
    * Argument order for each entry is id, primary particle, secondary particle, pattern, points,
    * radius, height. This must stay declared above the static block, because static initialisers
    * run in textual order and the block reads PRESETS. The entry cosmic_default must exist because
    * forTheme falls back to it.
    */
   private static final List<CrateParticlePreset.Preset> PRESETS = List.of(
      p("event_horizon", "portal", "reverse_portal", CrateParticlePreset.Pattern.VORTEX, 7, 0.66, 1.05),
      p("nebula_conservatory", "spore_blossom_air", "glow", CrateParticlePreset.Pattern.BLOOM, 7, 0.72, 0.95),
      p("astral_forge", "flame", "electric_spark", CrateParticlePreset.Pattern.FOUNTAIN, 7, 0.62, 0.95),
      p("celestial_orrery", "end_rod", "enchant", CrateParticlePreset.Pattern.ORBITS, 8, 0.76, 1.12),
      p("quantum_vault", "electric_spark", "reverse_portal", CrateParticlePreset.Pattern.DOUBLE_HELIX, 8, 0.58, 1.2),
      p("supernova_theatre", "firework", "end_rod", CrateParticlePreset.Pattern.CROWN, 8, 0.72, 1.08),
      p("wormhole_transit", "reverse_portal", "electric_spark", CrateParticlePreset.Pattern.GATE, 8, 0.74, 1.16),
      p("cosmic_aquarium", "nautilus", "bubble_pop", CrateParticlePreset.Pattern.TIDE, 7, 0.7, 0.92),
      p("starship_bridge", "electric_spark", "end_rod", CrateParticlePreset.Pattern.SCAN, 7, 0.78, 1.08),
      p("lunar_archive", "white_ash", "enchant", CrateParticlePreset.Pattern.COLUMN, 7, 0.66, 1.02),
      p("meteor_museum", "ash", "crit", CrateParticlePreset.Pattern.METEOR, 7, 0.75, 1.05),
      p("aurora_cathedral", "end_rod", "glow", CrateParticlePreset.Pattern.CURTAIN, 8, 0.82, 1.18),
      p("pulsar_radio", "electric_spark", "enchant", CrateParticlePreset.Pattern.PULSE, 8, 0.78, 1.02),
      p("zodiac_bazaar", "enchant", "end_rod", CrateParticlePreset.Pattern.CONSTELLATION, 8, 0.8, 1.18),
      p("infinity_garden", "happy_villager", "spore_blossom_air", CrateParticlePreset.Pattern.DOUBLE_HELIX, 8, 0.68, 1.12),
      p("chronos_paradox", "wax_on", "reverse_portal", CrateParticlePreset.Pattern.CLOCK, 8, 0.77, 1.12),
      p("dreamweaver_loom", "witch", "enchant", CrateParticlePreset.Pattern.LOOM, 8, 0.78, 1.12),
      p("leviathan_sanctum", "nautilus", "splash", CrateParticlePreset.Pattern.TIDE, 8, 0.76, 1.02),
      p("prism_masquerade", "firework", "glow", CrateParticlePreset.Pattern.PRISM, 8, 0.78, 1.12),
      p("atlas_memory_engine", "scrape", "end_rod", CrateParticlePreset.Pattern.RUNES, 7, 0.73, 1.08),
      p("team_rocket_hq", "smoke", "electric_spark", CrateParticlePreset.Pattern.ALARM, 8, 0.72, 1.1),
      p("pokemon_center", "heart", "happy_villager", CrateParticlePreset.Pattern.PULSE, 7, 0.7, 1.0),
      p("indigo_league", "end_rod", "firework", CrateParticlePreset.Pattern.CROWN, 8, 0.78, 1.16),
      p("professor_lab", "electric_spark", "enchant", CrateParticlePreset.Pattern.SCAN, 7, 0.72, 1.02),
      p("fossil_resurrection", "ash", "soul", CrateParticlePreset.Pattern.SPIRAL, 7, 0.7, 1.02),
      p("safari_expedition", "glow", "happy_villager", CrateParticlePreset.Pattern.ORBITS, 7, 0.78, 1.02),
      p("contest_spectacular", "firework", "heart", CrateParticlePreset.Pattern.PRISM, 8, 0.8, 1.1),
      p("eeveelution_nexus", "enchant", "glow", CrateParticlePreset.Pattern.BLOOM, 8, 0.76, 1.12),
      p("ultra_space", "reverse_portal", "witch", CrateParticlePreset.Pattern.GATE, 8, 0.8, 1.2),
      p("legendary_shrine", "soul_fire_flame", "end_rod", CrateParticlePreset.Pattern.ASCENSION, 8, 0.72, 1.22),
      p("ender_vortex", "portal", "dragon_breath", CrateParticlePreset.Pattern.VORTEX, 8, 0.8, 1.18),
      p("soul_lanterns", "soul_fire_flame", "soul", CrateParticlePreset.Pattern.COLUMN, 7, 0.68, 1.1),
      p("cherry_blossom", "cherry_leaves", "spore_blossom_air", CrateParticlePreset.Pattern.CURTAIN, 8, 0.82, 1.12),
      p("sculk_echo", "sculk_soul", "sonic_boom", CrateParticlePreset.Pattern.PULSE, 7, 0.74, 1.05),
      p("trial_omen", "ominous_spawning", "trial_spawner_detection", CrateParticlePreset.Pattern.RUNES, 8, 0.76, 1.1),
      p("copper_storm", "scrape", "wax_on", CrateParticlePreset.Pattern.DOUBLE_HELIX, 8, 0.7, 1.14),
      p("enchantment_circle", "enchant", "end_rod", CrateParticlePreset.Pattern.RUNES, 8, 0.8, 1.08),
      p("witch_coven", "witch", "entity_effect", CrateParticlePreset.Pattern.SPIRAL, 8, 0.76, 1.12),
      p("dragon_breath", "dragon_breath", "flame", CrateParticlePreset.Pattern.FOUNTAIN, 8, 0.74, 1.1),
      p("portal_rift", "portal", "reverse_portal", CrateParticlePreset.Pattern.GATE, 8, 0.82, 1.18),
      p("nautilus_tide", "nautilus", "bubble", CrateParticlePreset.Pattern.TIDE, 8, 0.78, 1.02),
      p("electric_field", "electric_spark", "crit", CrateParticlePreset.Pattern.ALARM, 8, 0.78, 1.06),
      p("flame_crown", "flame", "soul_fire_flame", CrateParticlePreset.Pattern.CROWN, 8, 0.74, 1.14),
      p("snow_globe", "snowflake", "cloud", CrateParticlePreset.Pattern.ORBITS, 8, 0.78, 1.08),
      p("cloud_temple", "cloud", "end_rod", CrateParticlePreset.Pattern.ASCENSION, 7, 0.74, 1.16),
      p("happy_garden", "happy_villager", "cherry_leaves", CrateParticlePreset.Pattern.BLOOM, 8, 0.76, 1.05),
      p("angry_forge", "angry_villager", "flame", CrateParticlePreset.Pattern.FOUNTAIN, 7, 0.68, 1.02),
      p("heart_constellation", "heart", "end_rod", CrateParticlePreset.Pattern.CONSTELLATION, 8, 0.8, 1.14),
      p("totem_ascension", "totem_of_undying", "end_rod", CrateParticlePreset.Pattern.ASCENSION, 8, 0.76, 1.22),
      p("cosmic_default", "end_rod", "enchant", CrateParticlePreset.Pattern.ORBITS, 7, 0.76, 1.08)
   );
   /**
    * Keys are the ids exactly as listed, which are lowercase and carry no namespace, so they match
    * what normalize produces.
    */
   private static final Map<String, CrateParticlePreset.Preset> BY_ID;

   /**
    * All members are static, so no instance is ever created.
    */
   private CrateParticlePreset() {
   }

   /**
    * Follows the declaration order of PRESETS rather than the map's iteration order, which
    * Map.copyOf leaves unspecified; the returned list cannot be modified.
    */
   public static List<String> ids() {
      return PRESETS.stream().map(CrateParticlePreset.Preset::id).toList();
   }

   /**
    * Lookup is on the normalised id. For example, " Minecraft:Event_Horizon " becomes
    * event_horizon. A null or unknown id throws, and the message shows the normalised form.
    */
   public static CrateParticlePreset.Preset get(String rawId) {
      String id = normalize(rawId);
      CrateParticlePreset.Preset preset = BY_ID.get(id);
      if (preset == null) {
         throw new IllegalArgumentException("Unknown particle preset " + id);
      } else {
         return preset;
      }
   }

   /**
    * Never throws: a null, blank or unrecognised theme yields the cosmic_default preset.
    */
   public static CrateParticlePreset.Preset forTheme(String rawTheme) {
      return BY_ID.getOrDefault(normalize(rawTheme), BY_ID.get("cosmic_default"));
   }

   /**
    * Does nothing when level or preset is null. Each call draws one frame, so it is meant to be
    * called repeatedly with an advancing tick.
    */
   public static void emit(ServerLevel level, CrateParticlePreset.Preset preset, double x, double y, double z, long tick, int seed) {
      if (level != null && preset != null) {
         ParticleOptions first = particle(preset.primary());
         ParticleOptions second = particle(preset.secondary());
         // Phase in radians grows 0.075 per tick, plus the seed taken as degrees within 0..359;
         // floorMod keeps negative seeds in range, so -30 becomes 330. For example, tick 40 and
         // seed 90 give 3.0 + π/2 ≈ 4.571.
         double phase = tick * 0.075 + Math.floorMod(seed, 360) * Math.PI / 180.0;
         // Clamps the point count to 4..10, so a preset asking for 2 points draws 4 and one asking
         // for 12 draws 10.
         int count = Math.max(4, Math.min(10, preset.points()));

         for (int i = 0; i < count; i++) {
            // t spreads the points evenly over [0, 1), for example 0, 0.125, … 0.875 when count is
            // 8. The angle therefore walks once around the circle, starting at phase.
            double t = (double)i / count;
            double angle = phase + t * Math.PI * 2.0;
            CrateParticlePreset.Point point = preset.pattern().point(angle, t, phase, preset.radius(), preset.height());
            // even points use the primary particle, odd points the secondary one
            ParticleOptions particle = (i & 1) == 0 ? first : second;
            // Sends one particle per point at the origin plus the pattern offset, with a 0.008
            // spread on each axis and speed 0.006.
            level.sendParticles(particle, x + point.x(), y + point.y(), z + point.z(), 1, 0.008, 0.008, 0.008, 0.006);
         }
      }
   }

   /**
    * Bare ids get the minecraft namespace. tryParse yields null for malformed ids. Only
    * SimpleParticleType is returned because it can act as ParticleOptions with no extra data. The
    * lookup runs on every emit call and is not cached.
    */
   private static ParticleOptions particle(String id) {
      ResourceLocation location = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id);
      if (location != null) {
         ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getOptional(location).orElse(null);
         if (type instanceof SimpleParticleType simple) {
            return simple;
         }
      }

      // unknown or parameterised particle types fall back to end rod
      return ParticleTypes.END_ROD;
   }

   /**
    * Locale.ROOT keeps lowercasing independent of the server locale. Only the text up to the first
    * colon is dropped, so a:b:c becomes b:c, which matches no preset.
    */
   private static String normalize(String rawId) {
      String id = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
      // drop any namespace prefix before ':'
      int separator = id.indexOf(':');
      return separator < 0 ? id : id.substring(separator + 1);
   }

   /**
    * Short factory that keeps each PRESETS entry on one line.
    */
   private static CrateParticlePreset.Preset p(
      String id,
      String primary,
      String secondary,
      CrateParticlePreset.Pattern pattern,
      int points,
      double radius,
      double height
   ) {
      return new CrateParticlePreset.Preset(id, primary, secondary, pattern, points, radius, height);
   }

   static {
      // LinkedHashMap.put returns the earlier value for a repeated id, which fails class
      // initialisation with the offending id.
      Map<String, CrateParticlePreset.Preset> values = new LinkedHashMap<>();
      PRESETS.forEach(preset -> {
         if (values.put(preset.id(), preset) != null) {
            throw new IllegalStateException("Duplicate particle preset " + preset.id());
         }
      });
      // Duplicates have already thrown at this point, so the size equals the PRESETS length.
      // Adding or removing a preset means changing this 50 as well.
      if (values.size() != 50) {
         throw new IllegalStateException("StellarCrates must publish exactly 50 particle presets");
      } else {
         BY_ID = Map.copyOf(values);
      }
   }

   /**
    * Offset in blocks from the position passed to emit.
    */
   private record Point(double x, double y, double z) {
   }

   /**
    * Each constant maps (angle, t, phase, radius, height) to one point offset. point is
    * package-private, so only this class's code can call it.
    */
   public static enum Pattern {
      ORBITS {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // A single helical turn of fixed radius, rising linearly from y 0.28 by t·height.
            return new CrateParticlePreset.Point(Math.cos(angle) * radius, 0.28 + t * height, Math.sin(angle) * radius);
         }
      },
      VORTEX {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // Radius widens from 0.18 toward 0.18 + radius as t grows, for example 0.51 at t 0.5
            // with radius 0.66. Adding phase·t twists the later points further as the tick
            // advances.
            double tighten = 0.18 + radius * t;
            return new CrateParticlePreset.Point(Math.cos(angle + phase * t) * tighten, 0.12 + t * height, Math.sin(angle + phase * t) * tighten);
         }
      },
      BLOOM {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // sin(3·angle) swings the radius between 0 and 0.9·radius, which gives three lobes; y
            // bobs with cos(2·angle) and rises slightly with t.
            double petal = radius * (0.45 + 0.45 * Math.sin(angle * 3.0));
            return new CrateParticlePreset.Point(
               Math.cos(angle) * petal, 0.35 + 0.35 * Math.cos(angle * 2.0) + t * height * 0.35, Math.sin(angle) * petal
            );
         }
      },
      FOUNTAIN {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // sin(π·t) is 0 at t 0, peaks at t 0.5 and falls back, so both the spread and the
            // height arc like a jet of water.
            double lift = radius * Math.sin(Math.PI * t);
            return new CrateParticlePreset.Point(Math.cos(angle) * lift, 0.12 + Math.sin(Math.PI * t) * height, Math.sin(angle) * lift);
         }
      },
      DOUBLE_HELIX {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // The side flips on the parity of floor(t·20). With 8 points, t·20 floors to 0, 2, 5,
            // 7, 10, 12, 15, 17, which gives sides +, +, −, −, +, +, −, −. Negative sides mirror a
            // point through the vertical axis, producing the second strand.
            double side = (((int)(t * 20.0)) & 1) == 0 ? 1.0 : -1.0;
            return new CrateParticlePreset.Point(Math.cos(angle) * radius * side, 0.1 + t * height, Math.sin(angle) * radius * side);
         }
      },
      CROWN {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            return new CrateParticlePreset.Point(
               Math.cos(angle) * radius, 0.42 + height * (0.42 + 0.2 * Math.sin(angle * 5.0)), Math.sin(angle) * radius
            );
         }
      },
      GATE {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // The ring stands upright in the x–y plane; z only sways by 0.1 with the phase.
            return new CrateParticlePreset.Point(
               Math.cos(angle) * radius, 0.62 + Math.sin(angle) * height * 0.55, 0.1 * Math.sin(phase)
            );
         }
      },
      TIDE {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // The ring rises with t and carries a two-crest wave that moves as the phase changes.
            return new CrateParticlePreset.Point(
               Math.cos(angle) * radius,
               0.28 + t * height * 0.55 + 0.13 * Math.sin(angle * 2.0 + phase),
               Math.sin(angle) * radius
            );
         }
      },
      SCAN {
         @Override
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // All points in one call share a height, which steps through 8 levels as the phase
            // grows. For example, phase 4.571 gives floor(36.57) mod 8 = 4, so y is 0.16 +
            // 0.5·height. Points lie along x from −radius to just under +radius.
            double y = 0.16 + Math.floorMod((int)(phase * 8.0), 8) / 8.0 * height;
            return new CrateParticlePreset.Point((t - 0.5) * radius * 2.0, y, Math.sin(angle) * 0.08);
         }
      },
      COLUMN {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // Same helix as ORBITS but squeezed to a third of the radius and starting lower.
            return new CrateParticlePreset.Point(Math.cos(angle) * radius * 0.32, 0.12 + t * height, Math.sin(angle) * radius * 0.32);
         }
      },
      METEOR {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // A slanted line whose height falls as x increases, from 0.18 + height at the left
            // end.
            return new CrateParticlePreset.Point(
               (t - 0.5) * radius * 1.6, 0.18 + (1.0 - t) * height, Math.sin(angle) * radius * 0.18
            );
         }
      },
      CURTAIN {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // A horizontal line along x whose height ripples with angle and phase, with a shallow
            // z depth of 0.2·radius.
            return new CrateParticlePreset.Point(
               (t - 0.5) * radius * 2.0, 0.25 + height * (0.48 + 0.3 * Math.sin(angle + phase)), Math.sin(angle) * radius * 0.2
            );
         }
      },
      PULSE {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // The ring radius breathes between 0.4 and 0.9 of radius at twice the phase rate.
            double ring = radius * (0.65 + 0.25 * Math.sin(phase * 2.0));
            return new CrateParticlePreset.Point(Math.cos(angle) * ring, 0.52 + Math.sin(angle * 2.0) * height * 0.2, Math.sin(angle) * ring);
         }
      },
      CONSTELLATION {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // Like BLOOM's three lobes but never collapsing below 0.2·radius, and the lobes rotate
            // with the phase.
            double jitter = radius * (0.55 + 0.35 * Math.sin(angle * 3.0 + phase));
            return new CrateParticlePreset.Point(Math.cos(angle) * jitter, 0.3 + t * height * 0.65, Math.sin(angle) * jitter);
         }
      },
      CLOCK {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // Points with t below 0.75 form the dial at full radius; the last quarter shrinks to
            // radius·t, for example 0.75r and 0.875r with 8 points. The height wobbles by only
            // 0.04.
            double ring = t < 0.75 ? radius : radius * t;
            return new CrateParticlePreset.Point(Math.cos(angle) * ring, 0.58 + Math.sin(phase + t * 6.0) * 0.04, Math.sin(angle) * ring);
         }
      },
      LOOM {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // Points advance along x and upward while z weaves over 12 radians of t, shifted by
            // the phase.
            return new CrateParticlePreset.Point(
               (t - 0.5) * radius * 2.0, 0.18 + t * height, Math.sin(phase + t * 12.0) * radius * 0.42
            );
         }
      },
      PRISM {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // The radius grows linearly to full at t 0.5 and then shrinks. With 8 points, t 0.25
            // and 0.75 both give 0.5·radius.
            double ring = radius * (t < 0.5 ? t * 2.0 : (1.0 - t) * 2.0);
            return new CrateParticlePreset.Point(Math.cos(angle) * ring, 0.18 + t * height, Math.sin(angle) * ring);
         }
      },
      RUNES {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // Alternates between the full radius and 0.58·radius by tenth-band parity. With 8
            // points the bands are 0, 1, 2, 3, 5, 6, 7, 8, so points 4 and 5 land in odd and then
            // even bands, breaking the strict alternation.
            double ring = (indexBand(t) & 1) == 0 ? radius : radius * 0.58;
            return new CrateParticlePreset.Point(Math.cos(angle) * ring, 0.34 + t * height * 0.45, Math.sin(angle) * ring);
         }
      },
      ALARM {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            double ring = radius * (0.72 + 0.2 * Math.sin(phase * 4.0));
            // Heights sit on three tiers from band mod 3 times 0.28·height; the ring pulses at
            // four times the phase rate.
            return new CrateParticlePreset.Point(Math.cos(angle) * ring, 0.25 + indexBand(t) % 3 * height * 0.28, Math.sin(angle) * ring);
         }
      },
      SPIRAL {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // The radius widens from a quarter to full while the angle gains t·5 radians of extra
            // twist.
            double ring = radius * (0.25 + 0.75 * t);
            return new CrateParticlePreset.Point(Math.cos(angle + t * 5.0) * ring, 0.12 + t * height, Math.sin(angle + t * 5.0) * ring);
         }
      },
      ASCENSION {
         CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height) {
            // An inverted cone, narrowing from 0.72·radius to a point as height rises.
            double ring = radius * (1.0 - t) * 0.72;
            return new CrateParticlePreset.Point(Math.cos(angle) * ring, 0.12 + t * height, Math.sin(angle) * ring);
         }
      };

      private Pattern() {
      }

      /**
       * angle already includes phase; t lies in [0, 1) when called from emit.
       */
      abstract CrateParticlePreset.Point point(double angle, double t, double phase, double radius, double height);

      /**
       * Returns the tenth that t falls in, 0..9 for t in [0, 1); the clamp keeps negative t at
       * band 0.
       */
      static int indexBand(double t) {
         return Math.max(0, (int)Math.floor(t * 10.0));
      }
   }

   /**
    * radius and height are in blocks. points is a request that emit clamps to 4..10, and primary
    * and secondary are resolved by particle at emit time.
    */
   public record Preset(String id, String primary, String secondary, CrateParticlePreset.Pattern pattern, int points, double radius, double height) {
   }
}
