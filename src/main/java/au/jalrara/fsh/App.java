package au.jalrara.fsh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

public class App 
{
    public static void main( String[] args ) throws FileNotFoundException, IOException
    {
        File file = new File(args[0]);
        // Pretty printing means both files are rewritten in their entirety in this layout.
        Gson gson  = new GsonBuilder().setPrettyPrinting().create();
        patchStructureDefinition(file, gson);
        addExpansionProfileParams(gson);
    }

    public static void addExpansionProfileParams(Gson gson) throws IOException {
        // This path is resolved against the working directory, not against the argument file.
        File implementationGuideFile = new File("build/input/ImplementationGuide-phenopackets.json");
        JsonObject root = null;
        try ( Reader reader = new FileReader(implementationGuideFile)) {
            JsonElement json = gson.fromJson(reader, JsonElement.class);
            root = json.getAsJsonObject();
            JsonObject definition = root.get("definition").getAsJsonObject();
            JsonArray parameters = definition.get("parameter").getAsJsonArray();
            boolean found = false;
            // The scan stops at the first matching code. Together with the check below, this keeps
            // repeated runs from adding a duplicate parameter.
            for( JsonElement parameter : parameters) {
                JsonObject obj = parameter.getAsJsonObject();
                String code = obj.get("code").getAsString();
                if( code!=null && code.equals("path-expansion-params") ){
                    found = true;
                    break;
                }
            }
            if(!found){
                // Add path-expansion-params if it doesn't already exist in the implementationGuide definition
                JsonObject expansionParam =  new JsonObject();
                expansionParam.add("code", new JsonPrimitive("path-expansion-params"));
                expansionParam.add("value", new JsonPrimitive("input/pagecontent/OntoserverParams.json"));
                parameters.add(expansionParam);
            }
        }
        // Opening the writer truncates the file, so it happens only after the reader block has
        // parsed all of it and closed. A parse failure throws first and leaves the file untouched.
        try (FileWriter writer = new FileWriter(implementationGuideFile, false)) {
                writer.write(gson.toJson(root));
        }

    }

    /**
     * Sets the sliceName of each differential element whose id has a ':' in its last
     * path segment to the part of the id after the last ':', then writes the file back.
     * 
     * @param file
     */
    public static void patchStructureDefinition(File file, Gson gson) throws FileNotFoundException, IOException{
        JsonObject root = null;
        try ( Reader reader = new FileReader(file)) {
            JsonElement json = gson.fromJson(reader, JsonElement.class);

            root = json.getAsJsonObject();
            JsonObject differential = root.get("differential").getAsJsonObject();
            JsonArray elements = differential.get("element").getAsJsonArray();
            for( JsonElement element : elements){
                JsonObject obj = element.getAsJsonObject();
                String id = obj.get("id").getAsString();
                if(id!=null && id.lastIndexOf(':') > id.lastIndexOf('.')){
                    // Any existing sliceName is overwritten. For example, the id
                    // "Extension.extension:foo" gives the sliceName "foo"; a child such as
                    // "Extension.extension:foo.value[x]" is no slice and gets none.
                    obj.addProperty("sliceName", id.substring( id.lastIndexOf(':')+1 ));
                }

            }
        }
        // Truncation is safe here only because the whole document was already read into root.
        try (FileWriter writer = new FileWriter(file, false)) {
                writer.write(gson.toJson(root));
        }
    }

}
