/*
 * Chooses one VAST-suitable module among named modules by priority. add and remove keep a map of
 * modules, each with a priority, a suitability flag and a state. update walks the modules from
 * highest priority down, marks the first suitable one TRUE and every module after it FALSE;
 * getState then reads the result.
 */
package com.pelrorio.adman.variable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SwitchingAdmanView {
    /**
     * NONE is what a module holds until update touches it, and unsuitable modules ranked above the
     * chosen one keep it.
     */
    public static enum StateSuitableVAST { NONE, TRUE, FALSE }

    protected Map<String, ModuleView> modules = new HashMap<>();

    public void add(String moduleName, int priority, boolean suitableVAST) {
        // Re-adding a name replaces its entry, so its state goes back to NONE.
        if (modules.containsKey(moduleName)) {
            remove(moduleName);
        }
        modules.put(moduleName, new ModuleView(priority, suitableVAST));
    }

    public void remove(String moduleName) {
        modules.remove(moduleName);
    }

    public StateSuitableVAST getState(String moduleName) {
        // An unknown name gives null, not NONE.
        return modules.containsKey(moduleName) ? modules.get(moduleName).state : null;
    }

    public void clear() {
        modules.clear();
    }

    /**
     * Example: A (priority 5, unsuitable), B (3, suitable), C (1, suitable) sort as A, B, C; A
     * stays NONE, B becomes TRUE, C becomes FALSE.
     */
    public void update() {
        boolean marked = false;

        final Map<String, ModuleView> sorted_map = sortByValues(modules);
        for (Map.Entry<String, ModuleView> entry : sorted_map.entrySet()) {
            final ModuleView module = entry.getValue();
            // Once a module is marked, every lower one is FALSE whether or not it is suitable.
            if (marked) {
                module.state = StateSuitableVAST.FALSE;
                continue;
            }

            if (module.suitableVAST) {
                module.state = StateSuitableVAST.TRUE;
                marked = true;
            }
        }
    }

    static private class ModuleView {
        public int priority;
        public final boolean suitableVAST;
        public StateSuitableVAST state;

        public ModuleView(int priority, boolean suitableVAST, StateSuitableVAST state) {
            this.priority = priority;
            this.suitableVAST = suitableVAST;
            this.state = state;
        }

        public ModuleView(int priority, boolean suitableVAST) {
            this(priority, suitableVAST, StateSuitableVAST.NONE);
        }

        /**
         * Not Comparable's method; only sortByValues calls it.
         */
        public int compareTo(ModuleView o) {
            return Integer.compare(this.priority, o.priority);
        }
    }

    private static Map<String, ModuleView> sortByValues(final Map<String, ModuleView> map) {

        // Descending by priority; equal priorities never compare as 0 so no entry is dropped
        Comparator<String> valueComparator =
                new Comparator<String>() {
                    public int compare(String k1, String k2) {
                        int compare = map.get(k2).compareTo(map.get(k1));
                        if (compare == 0) return 1;
                        else return compare;
                    }
                };

        // Because the comparator never returns 0, keys cannot be looked up in this TreeMap, so the
        // result is only iterated; ties land in the order putAll reads the HashMap.
        Map<String, ModuleView> sortedByValues =
                new TreeMap<>(valueComparator);
        sortedByValues.putAll(map);
        return sortedByValues;
    }
}
