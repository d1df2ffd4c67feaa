/*
 * Turns WKT text into JTS geometries and gives each one a reference. Points get a name built from
 * their coordinates; other geometries get a number from a shared counter and can be written to
 * disk with Java serialization under a geometries folder. Both makeGeometryObject variants return
 * a two-element array of reference and geometry.
 */
package gr.welbevex.ailab.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URI;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public class GeomTools {
	
	/**
	 * Counter shared by both variants, so the first non-point geometry gets 1; it starts again at
	 * 0 in each JVM.
	 */
	private static Long IDGEOM = 0l;
	public static Long computeGeomID(Geometry g)
	{
		IDGEOM = IDGEOM + 1;
		return IDGEOM;
	}
	
	
	/**
	 * Points such as POINT(23.7 37.9) return the String ":geom_23.7_37.9" and are neither numbered
	 * nor stored; other geometries are saved as geometries/<ID> and return the URI
	 * "file:geom_ID<ID>". Invalid WKT is printed and gives {null, null}.
	 */
	public static Object[] makeGeometryObject(String WKT) throws Exception
	{
		URI uri = null;
		Geometry geom = null;
		GeometryFactory geometryFactory = new GeometryFactory();
		WKTReader reader = new WKTReader( geometryFactory );
		
		try {
		    geom = reader.read(WKT);
		    
		    if(geom.getDimension() == 0)
		    	return new Object[] {":geom_"+geom.getCoordinate().x + "_"+ geom.getCoordinate().y, geom};
		    
		    Long ID = computeGeomID(geom);
			store(geom, ID);
			uri = URI.create("file:geom_ID" + String.valueOf(ID).trim());
			
		} catch (ParseException e) {
		    e.printStackTrace();
		} 
		return new Object[] {uri, geom};
	}
	
	
	private static URI store(Geometry g, Long ID) throws Exception
	{
		
		File f = new File("geometries");
		// A plain file named geometries blocks storage; mkdir creates only this one level.
		if(f.exists() && !f.isDirectory()) {throw new Exception("CANNOT STORE GEOMETRY - FOLDERNAME NOT AVAILABLE");}
		else if(!f.exists()) //CREATE THE STORING FOLDER
			f.mkdir();
		
		File geof = new File(f.getAbsolutePath() + File.separator + ID);
		serializeObj(g, geof);
		return geof.toURI();
	}
	
    private static void serializeObj(Object o, File f) throws Exception
    {
            FileOutputStream f_out = new FileOutputStream(f);
            ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
            obj_out.writeObject(o);
            obj_out.close();
            f_out.close();
    }


	public static Object[] makeGeometryObject(String WKT, String namespace, String folderName, boolean exportOGC) 
	throws Exception 
	{
		URI uri = null;
		Geometry geom = null;
		GeometryFactory geometryFactory = new GeometryFactory();
		WKTReader reader = new WKTReader( geometryFactory );
		String finalUri = "";
		
		try {
		    geom = reader.read(WKT);
		    
		    if(geom.getDimension() == 0)
		    	return new Object[] {":geom_"+geom.getCoordinate().x + "_"+ geom.getCoordinate().y, geom};
		    
		    Long ID = computeGeomID(geom);
		    // A file is written only when exportOGC is false and folderName is non-blank; the ID
		    // is used up either way.
		    if(!exportOGC && folderName != null && !folderName.trim().isEmpty())
		    	store(geom, ID, folderName);
			
		    String geom_prefix = namespace +"/";
			
		   uri = URI.create(geom_prefix + String.valueOf(ID).trim());
		   finalUri = "<" + uri + ">"; 
		   	 
			
		} catch (ParseException e) {
		    e.printStackTrace();
		} 
		return new Object[] {finalUri, geom};
	}


	public static URI store(Geometry g, Long ID, String folderName) throws Exception 
	{
		// The path is relative to the working directory, and mkdirs also creates geometries when
		// it is missing.
		File f = new File("geometries/" + folderName + "/");
		if(f.exists() && !f.isDirectory()) {throw new Exception("CANNOT STORE GEOMETRY - FOLDERNAME NOT AVAILABLE");}
		else if(!f.exists()) //CREATE THE STORING FOLDER, INCLUDING ITS PARENT
			f.mkdirs();
		
		File geof = new File(f.getAbsolutePath() + File.separator + ID);
		serializeObj(g, geof);
		return geof.toURI();
	}
}
