/*
 * Runs App.main end to end on real files and reads them back with Gson. Before each test, the
 * setup rewrites a three-element StructureDefinition and a guide holding one parameter, so no test
 * sees another's output. The tests check slice names taken from element ids, the appended
 * expansion parameter, and that a repeat run adds nothing.
 */
package au.jalrara.fsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/** Runs App.main as a user does, from a guide folder (surefire's working directory, under target/). */
public class AppTest
{
    private final Path sd = Paths.get("StructureDefinition-test.json");
    /**
     * App receives only the definition path, yet the guide at this relative path is read back
     * changed.
     */
    private final Path ig = Paths.get("build/input/ImplementationGuide-phenopackets.json");

    @Before
    public void writeGuide() throws Exception
    {
        Files.createDirectories(ig.getParent());
        // The first element carries a wrong sliceName to be replaced from its id; the third id
        // continues past the slice with ".value[x]", so it must get none.
        Files.writeString(sd, "{\"differential\":{\"element\":["
            + "{\"id\":\"Extension.extension:onset\",\"sliceName\":\"old\"},{\"id\":\"Extension.url\"},"
            + "{\"id\":\"Extension.extension:onset.value[x]\"}]}}");
        // One existing parameter lets the tests check that the new one is appended after it.
        Files.writeString(ig, "{\"definition\":{\"parameter\":[{\"code\":\"copyrightyear\",\"value\":\"2024+\"}]}}");
    }

    private static JsonObject read(Path path) throws Exception
    {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    private JsonArray parameters() throws Exception
    {
        return read(ig).getAsJsonObject("definition").getAsJsonArray("parameter");
    }

    @Test
    public void setsSliceNamesFromIds() throws Exception
    {
        App.main(new String[] { sd.toString() });
        JsonArray elements = read(sd).getAsJsonObject("differential").getAsJsonArray("element");
        assertEquals("onset", elements.get(0).getAsJsonObject().get("sliceName").getAsString());
        assertFalse(elements.get(1).getAsJsonObject().has("sliceName"));
        assertFalse(elements.get(2).getAsJsonObject().has("sliceName"));
        // A newline right after the opening brace shows the file is rewritten pretty-printed.
        assertEquals('\n', Files.readString(sd).charAt(1));
    }

    @Test
    public void addsExpansionParameterBesideOthers() throws Exception
    {
        App.main(new String[] { sd.toString() });
        JsonArray parameters = parameters();
        assertEquals(2, parameters.size());
        assertEquals("copyrightyear", parameters.get(0).getAsJsonObject().get("code").getAsString());
        JsonObject added = parameters.get(1).getAsJsonObject();
        assertEquals("path-expansion-params", added.get("code").getAsString());
        assertEquals("input/pagecontent/OntoserverParams.json", added.get("value").getAsString());
    }

    @Test
    public void secondRunAddsNoDuplicate() throws Exception
    {
        App.main(new String[] { sd.toString() });
        // Running again must find the parameter already present and leave the count at 2.
        App.main(new String[] { sd.toString() });
        assertEquals(2, parameters().size());
    }
}
