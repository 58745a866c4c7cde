/*
 * Scans every entry of class_7923.field_41175.method_29722() and collects ids by type and by the
 * two strings that method_12836 and method_12832 return, held locally as ns and path. The three
 * finders test instanceof first and then apply fixed name rules, while the last two methods match
 * on those strings alone. Each call walks the whole collection again and returns a new ArrayList,
 * so nothing is cached between calls.
 */
package com.lanlelor.optimiser.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2354;
import net.minecraft.class_2389;
import net.minecraft.class_2544;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

public final class BlockDiscovery {

    private BlockDiscovery() {}

    // Wall blocks from namespaces that should not receive diagonal variants
    public static List<class_2960> findNonDiagonalWalls() {
        List<class_2960> result = new ArrayList<>();
        // Each entry gives the block as its value and its id through method_29177 on the key.
        // Entries that are not class_2544 are skipped before any name test.
        for (Map.Entry<class_5321<class_2248>, class_2248> entry : class_7923.field_41175.method_29722()) {
            class_2248 block = entry.getValue();
            class_2960 id = entry.getKey().method_29177();
            if (!(block instanceof class_2544)) continue;
            String ns = id.method_12836();
            // The three branches all add the id. "aether:aerogel_wall" is matched against the
            // whole id.toString(), whereas everycomp, stonezone, amendments and supplementaries
            // are matched on ns alone.
            if (ns.equals("everycomp") || ns.equals("stonezone")) {
                result.add(id);
            } else if (id.toString().equals("aether:aerogel_wall")) {
                result.add(id);
            } else if (ns.equals("amendments") || ns.equals("supplementaries")) {
                result.add(id);
            }
        }
        return result;
    }

    public static List<class_2960> findNonDiagonalFences() {
        List<class_2960> result = new ArrayList<>();
        for (Map.Entry<class_5321<class_2248>, class_2248> entry : class_7923.field_41175.method_29722()) {
            class_2248 block = entry.getValue();
            class_2960 id = entry.getKey().method_29177();
            if (!(block instanceof class_2354)) continue;
            String ns = id.method_12836();
            String path = id.method_12832();
            // The path tests come before ns, so a path containing "grass_topped" or "railing" is
            // included whatever its ns.
            if (path.contains("grass_topped") || path.contains("railing")) {
                result.add(id);
            } else if (ns.equals("everycomp")) {
                result.add(id);
            }
        }
        return result;
    }

    public static List<class_2960> findNonDiagonalWindows() {
        List<class_2960> result = new ArrayList<>();
        for (Map.Entry<class_5321<class_2248>, class_2248> entry : class_7923.field_41175.method_29722()) {
            class_2248 block = entry.getValue();
            class_2960 id = entry.getKey().method_29177();
            if (!(block instanceof class_2389)) continue;
            String ns = id.method_12836();
            String path = id.method_12832();
            // everycomp ids qualify only when the path begins with "ch/", while betterend needs
            // "bars" anywhere in the path, for example "x_bars_y".
            if (ns.equals("everycomp") && path.startsWith("ch/")) {
                result.add(id);
            } else if (ns.equals("betterend") && path.contains("bars")) {
                result.add(id);
            } else if (ns.equals("amendments") || ns.equals("supplementaries")) {
                result.add(id);
            }
        }
        return result;
    }

    public static List<class_2960> findEveryCompBlocks(String pathPrefix) {
        List<class_2960> result = new ArrayList<>();
        for (Map.Entry<class_5321<class_2248>, class_2248> entry : class_7923.field_41175.method_29722()) {
            class_2960 id = entry.getKey().method_29177();
            // There is no type check here: any entry whose ns is "everycomp" and whose path starts
            // with pathPrefix is returned, and an empty prefix selects every everycomp entry.
            if (id.method_12836().equals("everycomp") && id.method_12832().startsWith(pathPrefix)) {
                result.add(id);
            }
        }
        return result;
    }

    public static int countBlocksByNamespace(String namespace) {
        int count = 0;
        for (Map.Entry<class_5321<class_2248>, class_2248> entry : class_7923.field_41175.method_29722()) {
            // An exact, case-sensitive equals on ns; the result is 0 when nothing matches.
            if (entry.getKey().method_29177().method_12836().equals(namespace)) {
                count++;
            }
        }
        return count;
    }
}
