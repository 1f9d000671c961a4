/*
 * Reads a FOMOD installer XML without user interaction and turns it into an install plan. parse
 * handles requiredInstallFiles first, then every group inside installSteps, then
 * conditionalFileInstalls. group records the condition flags of the options it picks in the shared
 * flags map, and depsMet reads that map, so step groups must be processed before conditional
 * patterns. Each files element adds Rule objects numbered by a shared counter. plan later sorts
 * these rules and matches them against archive paths to map each archive file to its Data-relative
 * targets.
 */
package com.zalnonor.mods;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser konfiguracji FOMOD (format instalatorów
 * modów Nexusa: requiredInstallFiles, installSteps/group/plugin,
 * conditionalFileInstalls). Zbiera reguły wybranych plików i buduje plan
 * instalacji z listy plików obecnych w archiwum.
 *
 * Uproszczenia (brak interakcji): przy SelectAll wybieramy wszystkie opcje,
 * poza tym opcje typu Required/Recommended; przy SelectExactlyOne
 * i SelectAtLeastOne, jeśli żadna nie jest wymagana/rekomendowana, bierzemy
 * pierwszą użyteczną (nie NotUsable). Flagi zdefiniowane w conditionFlags są
 * uwzględniane w późniejszych warunkach dependencies.
 */
final class Fomod {

    /** Reguła: plik lub folder ze źródła do celu, priorytet FOMOD. */
    static final class Rule {
        final String source;
        final String destination;
        final boolean folder;
        final int priority;
        final int order;  // kolejność w XML (tie-break przy równym priorytecie)

        Rule(String source, String destination, boolean folder, int priority, int order) {
            this.source = source;
            this.destination = destination;
            this.folder = folder;
            this.priority = priority;
            this.order = order;
        }
    }

    final List<Rule> rules = new ArrayList<>();
    final List<String> chosen = new ArrayList<>();  // nazwy wybranych opcji
    private final Map<String, String> flags = new HashMap<>();
    /**
     * Shared by every files() call, so Rule.order follows processing order (required files, then
     * steps, then conditional patterns) across the whole document.
     */
    private int order;

    /** Normalizuje ścieżkę źródła FOMOD: lowercase, '/' zamiast '\\',
     *  bez wiodącego/końcowego '/'. */
    static String norm(String s) {
        // Null becomes empty. Example: " \Textures\Foo\ " becomes "/Textures/Foo/" after replace
        // and trim, then "Textures/Foo" after stripping slashes, then "textures/foo".
        if (s == null) s = "";
        s = s.replace('\\', '/').trim();
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.toLowerCase(Locale.ROOT);
    }

    /** Parsuje konfigurację FOMOD (bajty XML). Wzorce warunkowe sprawdza
     * względem flag ustawionych przez wybrane opcje; wzorzec bez
     * dependencies jest zawsze spełniony. */
    static Fomod parse(byte[] xmlBytes) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // If the parser rejects these features, the exception is swallowed and parsing continues
        // with the factory defaults.
        f.setNamespaceAware(false);
        // Bez zewnętrznych encji (XML pochodzi z pobranego archiwum).
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // parser nie obsługuje tych opcji
        }
        Document doc = f.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xmlBytes));
        Fomod fo = new Fomod();
        Element root = doc.getDocumentElement();
        // Pliki zawsze instalowane.
        for (Element req : children(root, "requiredInstallFiles"))
            fo.files(req, 0);
        // Kroki.
        for (Element steps : children(root, "installSteps")) {
            for (Element step : children(steps, "installStep")) {
                for (Element groups : children(step, "optionalFileGroups")) {
                    for (Element group : children(groups, "group"))
                        fo.group(group);
                }
            }
        }
        // Warunkowe instalacje.
        for (Element cond : children(root, "conditionalFileInstalls")) {
            for (Element patterns : children(cond, "patterns")) {
                for (Element pattern : children(patterns, "pattern")) {
                    boolean ok = true;
                    for (Element deps : children(pattern, "dependencies"))
                        ok = fo.depsMet(deps);
                    if (ok) {
                        for (Element files : children(pattern, "files"))
                            fo.files(files, 0);
                    }
                }
            }
        }
        return fo;
    }

    /**
     * Each flagDependency and each nested dependencies element counts as one term. With operator
     * "Or" any true term is enough; any other operator value, including a missing one, needs all
     * terms. A flag matches only when it was set by a chosen option: the name lookup is exact and
     * the value comparison ignores case. Example: A=On is set and B is unset. Under And the result
     * is any=true, allOk=false, so false; under Or it is true.
     */
    private boolean depsMet(Element deps) {
        boolean any = false, allOk = true;
        boolean isOr = "Or".equalsIgnoreCase(deps.getAttribute("operator"));
        boolean hasAny = false;
        for (Element fd : children(deps, "flagDependency")) {
            hasAny = true;
            String v = flags.get(fd.getAttribute("flag"));
            boolean ok = v != null && v.equalsIgnoreCase(
                    fd.getAttribute("value"));
            any |= ok;
            allOk &= ok;
        }
        for (Element nd : children(deps, "dependencies")) {
            hasAny = true;
            boolean ok = depsMet(nd);
            any |= ok;
            allOk &= ok;
        }
        // An element with no terms counts as met, the same as a pattern without dependencies.
        if (!hasAny) return true;
        return isOr ? any : allOk;
    }

    private void group(Element group) {
        String type = group.getAttribute("type");
        // Opcje z grupy.
        List<Element> plugins = new ArrayList<>();
        for (Element ps : children(group, "plugins"))
            plugins.addAll(children(ps, "plugin"));
        List<Element> required = new ArrayList<>();
        Element fallback = null;
        for (Element p : plugins) {
            String t = pluginType(p);
            // The fallback is the first plugin in XML order whose type is not NotUsable.
            if (!"NotUsable".equalsIgnoreCase(t) && fallback == null)
                fallback = p;
            // Under SelectAll every plugin is taken, NotUsable ones included.
            if ("SelectAll".equalsIgnoreCase(type)
                    || "Required".equalsIgnoreCase(t)
                    || "Recommended".equalsIgnoreCase(t))
                required.add(p);
        }
        boolean atLeastOne = "SelectExactlyOne".equalsIgnoreCase(type)
                || "SelectAtLeastOne".equalsIgnoreCase(type);
        // The fallback is used only by SelectExactlyOne and SelectAtLeastOne groups. Other groups
        // whose options are all Optional select nothing.
        if (required.isEmpty() && atLeastOne && fallback != null)
            required.add(fallback);
        // Example: a SelectExactlyOne group with two Recommended options keeps only the first in
        // XML order.
        if ("SelectExactlyOne".equalsIgnoreCase(type) && required.size() > 1)
            required = required.subList(0, 1);
        // Each chosen option adds its name, its files rules and its flags. A later option that
        // sets the same flag name overwrites the earlier value.
        for (Element p : required) {
            chosen.add(p.getAttribute("name"));
            // Pliki wybranej opcji.
            for (Element files : children(p, "files"))
                files(files, 0);
            // Flagi tej opcji (dla przyszłych dependencies).
            for (Element cf : children(p, "conditionFlags"))
                for (Element flag : children(cf, "flag"))
                    flags.put(flag.getAttribute("name"),
                            flag.getTextContent().trim());
        }
    }

    /**
     * Returns the type name from the first type element found under typeDescriptor. Failing that,
     * it returns the name of defaultType under dependencyType; the patterns inside dependencyType
     * are never evaluated. Falls back to "Optional" when neither exists.
     */
    private static String pluginType(Element plugin) {
        for (Element td : children(plugin, "typeDescriptor")) {
            for (Element t : children(td, "type"))
                return t.getAttribute("name");
            for (Element dt : children(td, "dependencyType"))
                for (Element d : children(dt, "defaultType"))
                    return d.getAttribute("name");
        }
        return "Optional";
    }

    /** Zbiera reguły pliki/folder z elementu files (file/folder). */
    private void files(Element filesEl, int extraPriority) {
        // Only direct file and folder children are read; other tags and text nodes are skipped.
        NodeList nl = filesEl.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            String tag = e.getTagName();
            if (!tag.equals("file") && !tag.equals("folder")) continue;
            String source = norm(e.getAttribute("source"));
            // Without a destination, a file installs at its own source path and a folder installs
            // into the Data root (empty destination).
            String dest = e.hasAttribute("destination")
                    ? norm(e.getAttribute("destination"))
                    : (tag.equals("file") ? source : "");
            int pri;
            try {
                // A missing attribute yields an empty string, which fails to parse, so missing and
                // non-numeric priorities both become 0.
                pri = Integer.parseInt(e.getAttribute("priority").trim());
            } catch (NumberFormatException ex) {
                pri = 0;
            }
            rules.add(new Rule(source, dest, tag.equals("folder"),
                    pri + extraPriority, order++));
        }
    }

    /** Czy ścieżka względna wychodzi poza katalog bazowy (segment ".."). */
    private static boolean leavesBase(String rel) {
        // Splits on either slash kind; a segment such as " .. " also counts because of the trim.
        for (String seg : rel.replace('\\', '/').split("/")) {
            if (seg.trim().equals("..")) return true;
        }
        return false;
    }

    /**
     * Direct children only, in document order, with the tag compared ignoring case.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element
                    && ((Element) n).getTagName()
                            .equalsIgnoreCase(tag))
                out.add((Element) n);
        }
        return out;
    }

    /**
     * Buduje mapę {@code <ścieżka-archiwum> -> [<docelowe-ścieżki-gry>]}
     * (od poziomu Data gry).
     * Reguły wyższego priorytetu wygrywają; przy równym
     * priorytecie - później zdefiniowana. {@code rootPrefix} to katalog
     * w archiwum, względem którego liczone są ścieżki źródłowe.
     */
    Map<String, List<String>> plan(List<String> archiveFiles,
                                   String rootPrefix) {
        String prefix = norm(rootPrefix);
        // Example: rootPrefix "Mod\" becomes "mod/". An empty prefix stays empty, so source paths
        // are matched from the archive root.
        if (!prefix.isEmpty()) prefix += "/";
        List<Rule> sorted = new ArrayList<>(rules);
        // Sorts ascending by priority, then by order. Later rules in the loop overwrite earlier
        // entries for the same target, so the higher priority wins, and on a tie the rule
        // processed later wins.
        Collections.sort(sorted, (a, b) -> a.priority != b.priority
                ? Integer.compare(a.priority, b.priority)
                : Integer.compare(a.order, b.order));
        // Ścieżka docelowa -> oryginalna ścieżka z archiwum.
        Map<String, String> destToArchive = new HashMap<>();
        // Keeps the target's spelling from the last rule that wrote it, keyed by the lowercase
        // form used in destToArchive.
        Map<String, String> destDisplay = new HashMap<>();
        for (Rule r : sorted) {
            String srcPrefix = prefix + r.source; // już lowercase
            for (String path : archiveFiles) {
                String lower = path.toLowerCase(Locale.ROOT);
                String rest;
                if (r.folder) {
                    // zachowaj lokalne podfoldery względem źródła
                    if (r.source.isEmpty()) {
                        // A folder rule with an empty source matches every path under the prefix.
                        if (!lower.startsWith(prefix)) continue;
                        rest = path.substring(prefix.length());
                    } else {
                        // Example: prefix "mod/", source "textures", path "Mod/Textures/A.dds".
                        // The lowercased path starts with "mod/textures/", so rest is "A.dds" in
                        // the archive's casing. With destination "textures", the target is
                        // "textures/A.dds".
                        if (!lower.startsWith(srcPrefix + "/")) continue;
                        rest = path.substring(srcPrefix.length() + 1);
                    }
                } else {
                    // A file rule needs an exact, case-insensitive match of the whole path, and
                    // its target is the destination alone.
                    if (!lower.equals(srcPrefix)) continue;
                    rest = "";
                }
                // Skips the installer's own fomod folder when it lies directly under the rule's
                // source. For file rules rest is empty, so this check never skips them.
                if (rest.toLowerCase(Locale.ROOT).startsWith("fomod/"))
                    continue;
                String target = r.folder
                        ? (r.destination.isEmpty()
                                ? rest : r.destination + "/" + rest)
                        : r.destination;
                // Drops file rules with an empty destination, folder entries that resolve to
                // nothing, and any target with a ".." segment.
                if (target.isEmpty() || leavesBase(target)) continue;
                String key = target.toLowerCase(Locale.ROOT);
                destToArchive.put(key, path);
                destDisplay.put(key, target);
            }
        }
        Map<String, List<String>> out = new HashMap<>();
        // Inverts the map: each target keeps exactly one archive path, but one archive path can
        // gather several targets. The list order follows HashMap iteration and is unspecified.
        for (Map.Entry<String, String> e : destToArchive.entrySet()) {
            out.computeIfAbsent(e.getValue(), k -> new ArrayList<>())
                    .add(destDisplay.get(e.getKey()));
        }
        return out;
    }
}
