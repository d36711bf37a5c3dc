/*
 * Handles a procedure priority that is stored as the codes "10", "20" and "30" but may arrive as
 * HIGH, MED or LOW, or as procedure words such as STAT or ROUTINE. Lookups first translate
 * procedure words through PROCEDURE_PROPERTIES, then map the result to a message key, a database
 * code or a DICOM word. Empty or unknown input falls back to medium priority. The class also
 * renders the HTML select, reads the submitted value back and writes a modification-file tag line.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypepr extends IMTypeEnum
{
   // Localized message keys
   private static Properties DISPLAY_PROPERTIES;

   // Numbers in the DB
   private static Properties SQL_PROPERTIES;
      
   // DICOM values
   private static Properties DCM_PROPERTIES;   

   // Procedure types
   private static Properties PROCEDURE_PROPERTIES;   

   /**
    * Each table takes both the numeric codes and the HIGH/MED/LOW words as keys, so a value in
    * either form resolves.
    */
   static
   {
      DISPLAY_PROPERTIES = new Properties();
      DISPLAY_PROPERTIES.setProperty("10", "IMTYPEPR_HIGH");      
      DISPLAY_PROPERTIES.setProperty("20", "IMTYPEPR_MEDIUM");
      DISPLAY_PROPERTIES.setProperty("30", "IMTYPEPR_LOW");
      DISPLAY_PROPERTIES.setProperty("HIGH", "IMTYPEPR_HIGH");      
      DISPLAY_PROPERTIES.setProperty("MED", "IMTYPEPR_MEDIUM");
      DISPLAY_PROPERTIES.setProperty("LOW", "IMTYPEPR_LOW");
      
      SQL_PROPERTIES = new Properties();
      SQL_PROPERTIES.setProperty("HIGH", "10");      
      SQL_PROPERTIES.setProperty("MED", "20");         
      SQL_PROPERTIES.setProperty("LOW", "30");         
      SQL_PROPERTIES.setProperty("10", "10");   
      SQL_PROPERTIES.setProperty("20", "20");         
      SQL_PROPERTIES.setProperty("30", "30");

      DCM_PROPERTIES = new Properties();
      DCM_PROPERTIES.setProperty("HIGH", "HIGH");
      DCM_PROPERTIES.setProperty("MED", "MED");
      DCM_PROPERTIES.setProperty("LOW", "LOW");
      DCM_PROPERTIES.setProperty("10", "HIGH");
      DCM_PROPERTIES.setProperty("20", "MED");
      DCM_PROPERTIES.setProperty("30", "LOW");
      
      PROCEDURE_PROPERTIES = new Properties();
      // STAT maps to HIGH, and both MEDIUM and ROUTINE collapse to MED; words not listed here pass
      // through unchanged in the callers.
      PROCEDURE_PROPERTIES.setProperty("STAT", "HIGH");
      PROCEDURE_PROPERTIES.setProperty("HIGH", "HIGH");
      PROCEDURE_PROPERTIES.setProperty("MEDIUM", "MED");
      PROCEDURE_PROPERTIES.setProperty("ROUTINE", "MED");
      PROCEDURE_PROPERTIES.setProperty("LOW", "LOW");
   }

   /**
    * These give the option order for the select list and the values of the enumeration; all of
    * them are database codes.
    */
   private static String[] VALUE_ORDER =
   {
      "10",
      "20",
      "30"
   };

   /**
    * Override the superclass definition
    */
   public String displayText(String value)
   {
     if ((null == value) || (value.length() == 0))
     {
        return LocalizedMessage.getSimpleMessage(DISPLAY_PROPERTIES.getProperty("MED"));
     }
        
     // For example, "ROUTINE" becomes "MED" and then IMTYPEPR_MEDIUM, while "10" passes straight
     // through to IMTYPEPR_HIGH. An unknown word stays itself and falls back to the medium key.
     String sqlValue = PROCEDURE_PROPERTIES.getProperty(value, value);
     return LocalizedMessage.getSimpleMessage(DISPLAY_PROPERTIES.getProperty(sqlValue, DISPLAY_PROPERTIES.getProperty("MED")));
   }

   /**
    * Override the superclass definition
    */
   public String input(String name, String  sqlValue, boolean active, IMSession imsession, Properties props)
      throws IOException
   {
      // The sqlValue parameter holds the SQL value, not the display value.
      String retValue;
      String id = name;
      // The element id drops a leading "qi_", while the submitted name keeps it and gains the
      // "_pr" suffix.
      if (name.startsWith("qi_"))
      {
         id = name.substring(3);
      }
      retValue = "<SELECT id=\"" + id + "\" name=\""+name+"_pr\">\n";
      
      // An empty value preselects "20"; otherwise the value must equal a numeric code exactly for
      // any option to be marked SELECTED.
      if ((sqlValue == null) || "".equals(sqlValue))
      {
         sqlValue = SQL_PROPERTIES.getProperty("MED");         
      }      
      for(int i = 0; i < VALUE_ORDER.length; i++)
      {
         String key = VALUE_ORDER[i];
         String dispValue = LocalizedMessage.getSimpleMessage(DISPLAY_PROPERTIES.getProperty(key));

         String selected = sqlValue.equals(key) ? " SELECTED" : "";
         retValue += "  <OPTION value=\"" + key + "\"" + selected + ">" + Helper.htmlEncode(dispValue, true) + "\n";
      }
      retValue += "</SELECT>";
      retValue += "<script language=javascript>registerInput(\"" + id + "\", \"select\");</script>";
      return retValue;
   }

   public String convertInput(Properties inputProps)
   {
      StringBuffer sb = new StringBuffer();
      // Values are appended in Properties enumeration order; with the single "pr" entry from
      // convertNewValue, the result is just that value.
      Enumeration names = inputProps.propertyNames();
      while (names.hasMoreElements())
      {
         String name = (String)names.nextElement();
         String value = inputProps.getProperty(name);
         sb.append(value);
      }
      return sb.toString();
   }

   public String convertNewValue(HttpServletRequest request, String fieldName)
   {
      Properties props = new Properties();
      props.setProperty("pr", getParameterValue(request, fieldName, "pr"));
      return convertInput(props);
   }

   protected String createModFileTag(String dicomTag, String vr, String value)
   {
      String retVal = "";

      if ((dicomTag != null) && (value != null))
      {
         // For example, "10" becomes HIGH and produces -t "(tag)" -r CS -v "HIGH". An unrecognised
         // value is written as MED, and a null tag or value yields an empty string.
         value = DCM_PROPERTIES.getProperty(value, DCM_PROPERTIES.getProperty("MED"));
         retVal = "-t \"" + "(" + dicomTag + ")" + "\" -r CS -v \"" + value + "\"\n";
      }
      return retVal;
   }

   /**
    * Override the superclass definition
    */
   public String selectField(String  keysel_name, String  keysel_value, String  default_keysel, IMBaseFieldManager fmgr)
    throws IOException
   {
      // This type offers no selection control, only a non-breaking space.
      return "&nbsp;";
   }

   public String convertSQL(String sqlValue)
   {
     if ((null == sqlValue) || (sqlValue.trim().length() == 0))
     {
        return SQL_PROPERTIES.getProperty("MED");
     }

     // For example, "STAT" becomes "HIGH" and then "10", and "MEDIUM" becomes "20"; blank or
     // unknown input yields "20".
     sqlValue = PROCEDURE_PROPERTIES.getProperty(sqlValue, sqlValue);
     return SQL_PROPERTIES.getProperty(sqlValue, SQL_PROPERTIES.getProperty("MED"));
   }

   public String[] enumValues()
   {
      return VALUE_ORDER;
   }
   
   // value - the current priority, procedure - procedure type
   public static String getMaxPriority(String value, String procedure)
   {
      // Works only on the word forms. Without a procedure, the current value (or MED) is kept.
      // Otherwise HIGH wins if either side is HIGH, matching values are kept, and any other
      // mismatch gives MED. For example, "LOW" with "ROUTINE" gives MED, and "LOW" with "LOW"
      // gives LOW.
      if (procedure == null)
         return (value != null) ? value : "MED";
     
      String procPr = PROCEDURE_PROPERTIES.getProperty(procedure, "MED");
      if (value == null || value.equals(procPr))
         return procPr;
      
      if (value.equals("HIGH") || procPr.equals("HIGH"))
         return "HIGH";
      
      return "MED";
   }      
}
