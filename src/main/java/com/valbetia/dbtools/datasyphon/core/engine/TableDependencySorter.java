package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableDependencySorter {
    private static final Logger logger = LoggerFactory.getLogger(TableDependencySorter.class);

    /**
     * Topologically sorts tables so that parent tables (referenced by foreign keys) are listed 
     * before child tables (holding the foreign keys), so data can be inserted 
     * without violating foreign key constraints.
     * 
     * @param tables List of tables to sort (may be in any order)
     * @return List of tables sorted in insert order
     */
    public static List<TableMetadata> sortForInsert(List<TableMetadata> tables) {
        // A null list yields an empty list and a single table is returned alone; both come back as
        // a new list the caller may modify.
        if (tables == null || tables.size() <= 1) {
            return tables != null ? new ArrayList<>(tables) : new ArrayList<>();
        }

        Map<String, TableMetadata> tableByName = new LinkedHashMap<>();
        for (TableMetadata t : tables) {
            // Names are compared upper-cased and trimmed, so "Orders " and "ORDERS" are one node,
            // and a later table with the same normalized name replaces the earlier one.
            tableByName.put(t.getTableName().toUpperCase().trim(), t);
        }

        // parent table -> set of child tables
        Map<String, Set<String>> parentToChildren = new HashMap<>();
        // child table -> in-degree counts
        Map<String, Integer> inDegree = new HashMap<>();

        // Initialize graphs
        for (String name : tableByName.keySet()) {
            parentToChildren.put(name, new HashSet<>());
            inDegree.put(name, 0);
        }

        // Scan foreign keys to build graph edges
        for (TableMetadata childTable : tables) {
            String childName = childTable.getTableName().toUpperCase().trim();
            for (String parentNameRaw : childTable.getForeignKeyReferences().values()) {
                String parentName = parentNameRaw.toUpperCase().trim();
                // References to tables outside the list and self-references add no edge, so they
                // never hold a table back.
                if (tableByName.containsKey(parentName) && !parentName.equals(childName)) {
                    // Edge from parent to child
                    if (parentToChildren.get(parentName).add(childName)) {
                        inDegree.put(childName, inDegree.get(childName) + 1);
                    }
                }
            }
        }

        // Standard Kahn's algorithm queue of table names with no incoming FK edges (in-degree = 0)
        Queue<String> queue = new LinkedList<>();
        // Roots come in HashMap order, so independent tables are not kept in input order.
        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        List<TableMetadata> sorted = new ArrayList<>();
        while (!queue.isEmpty()) {
            String parent = queue.poll();
            sorted.add(tableByName.get(parent));

            Set<String> children = parentToChildren.get(parent);
            for (String child : children) {
                int deg = inDegree.get(child) - 1;
                inDegree.put(child, deg);
                if (deg == 0) {
                    queue.add(child);
                }
            }
        }

        // If there was a circular dependency, sorted size will be less than original size.
        // Append remaining tables so we don't lose any tables from our list.
        if (sorted.size() < tables.size()) {
            logger.warn("Circular foreign key dependency detected among some tables. Appending remaining tables.");
            // Leftover tables are in a cycle or depend on one; they are appended in input order,
            // matched through TableMetadata equality.
            Set<TableMetadata> added = new HashSet<>(sorted);
            for (TableMetadata t : tables) {
                if (!added.contains(t)) {
                    sorted.add(t);
                }
            }
        }

        return sorted;
    }
}
