/*
 * Rewrites a GLSL vertex/fragment pair so fragments behind the portal exit plane are discarded.
 * The vertex main is wrapped to output dot(lotmPortalClip, view position), and the fragment main
 * starts with a discard when that value is negative. Shadow, sky and hand programs, and any source
 * of another shape, come back unchanged.
 */
package br.com.dalnoren.client;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalShaderClipping {
    private static final Pattern MAIN=Pattern.compile(
            "\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)\\s*\\{");

    public static Map<?,String> transform(Map<?,String> source, String name, boolean terrain) {
        if (source==null || name.contains("shadow") || name.startsWith("sky") || name.startsWith("hand")) return source;
        Object vertexKey=null, fragmentKey=null; for (Object key:source.keySet()) { String text=key.toString();
            // Only VERTEX and FRAGMENT may hold source; any other stage with non-null text leaves
            // the whole map untouched.
            if (text.equals("VERTEX")) vertexKey=key; else if (text.equals("FRAGMENT")) fragmentKey=key; else if (source.get(key)!=null) return source; }
        if (vertexKey==null || fragmentKey==null) return source;
        String vertex=source.get(vertexKey), fragment=source.get(fragmentKey);
        // Text that already contains lotmPortalClip has been transformed, so it is not wrapped
        // twice.
        if (vertex==null || fragment==null || vertex.contains("lotmPortalClip")) return source;
        String position=terrain?"u_ModelViewMatrix * getVertexPosition()":
                "iris_transforms.ModelViewMat * vec4(iris_Position + iris_transforms.ModelOffset, 1.0)";
        if (terrain ? !vertex.contains("getVertexPosition") : !vertex.contains("iris_transforms")) return source;
        Matcher vertexMain=MAIN.matcher(vertex), fragmentMain=MAIN.matcher(fragment);
        if (!vertexMain.find() || !fragmentMain.find()) return source;
        HashMap<Object,String> result=new HashMap<>(source);
        // The split happens at main's opening brace, so the original body becomes
        // lotmPortalOriginal and its own closing brace still closes it; the new main runs it first
        // and then writes the distance.
        result.put(vertexKey,vertex.substring(0,vertexMain.start())+
                "uniform vec4 lotmPortalClip;\nout float lotmPortalDistance;\nvoid lotmPortalOriginal() {"+
                vertex.substring(vertexMain.end())+"\nvoid main(){lotmPortalOriginal();lotmPortalDistance=dot(lotmPortalClip,"+position+");}\n");
        result.put(fragmentKey,fragment.substring(0,fragmentMain.start())+
                "in float lotmPortalDistance;\nvoid main(){if(lotmPortalDistance<0.0)discard;"+
                fragment.substring(fragmentMain.end()));
        return result;
    }
    private PortalShaderClipping() {}
}
