/*
 * Defines the built-in named groups of file extensions, each a FileExtension that pairs a display
 * label with a set of dot-prefixed extensions. The groups are static fields built once when the
 * class loads. getAll builds a new array on every call, but the array refers to the same
 * FileExtension instances each time.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.domain.FileExtension;

import java.util.Arrays;
import java.util.TreeSet;

public class BuiltinDisplayExtensionLists {
      
  /**
   * Returns the groups in a fixed order, from MS_WORD to PRIVATE_KEYS; a group added as a field
   * appears in the result only if it is also listed here.
   */
  public static FileExtension[] getAll() {
      return new FileExtension[]{MS_WORD, MS_EXCEL, MS_POWERPOINT, OO_DOC, IWORK_DOC, TEXT,
          PDF, XML, WEB, COMPRESSED, BOOKS, EMAIL, FILES_WITH_NO_EXTENSION, PRIVATE_KEYS};
  }

  
  /**
   * Each group wraps its extensions in a TreeSet, so they are kept sorted and an extension
   * repeated in one list is stored only once.
   */
  static FileExtension MS_WORD = new FileExtension("Microsoft Word",
      new TreeSet<>(Arrays.asList(".doc", ".docx", ".dot", ".dotx", ".docb", ".docm",
          ".dotm", ".psw")));
  static FileExtension MS_EXCEL = new FileExtension("Microsoft Excel",
       new TreeSet<>(Arrays.asList(".xls", ".xlt", ".xlm", ".xlsx",
                                ".xltx", ".xltm")));  
  static FileExtension MS_POWERPOINT = new FileExtension("Microsoft PowerPoint",
       new TreeSet<>(Arrays.asList(".ppt", ".pot", ".pps", ".pptx", ".pptm",
                               ".potx", ".potm", ".ppsm", ".ppsx", ".sldx", ".sldm")));
  static FileExtension OO_DOC = new FileExtension("Open Office Document",
      new TreeSet<>(Arrays.asList(".odt", ".ods", ".odp")));  
  /**
   * .key is listed both here and in PRIVATE_KEYS, so the same extension belongs to two groups in
   * the getAll result.
   */
  static FileExtension IWORK_DOC = new FileExtension("Apple IWork Document",
      new TreeSet<>(Arrays.asList(".pages", ".numbers", ".key")));      
  static FileExtension TEXT = new FileExtension("Text files",
      new TreeSet<>(Arrays.asList(".txt", ".rtf", ".tex", ".csv", ".rtf")));   
  static FileExtension PDF = new FileExtension("PDF", new TreeSet<>(Arrays.asList(".pdf")));
  static FileExtension XML = new FileExtension("XML files",
      new TreeSet<>(Arrays.asList(".xml", ".ooxml")));
  static FileExtension WEB = new FileExtension("Web files",
      new TreeSet<>(Arrays.asList(".asp", ".aspx", ".css", ".htm", ".html", ".js",".jsp", ".php", ".xhtml", ".ts")));
  
  static FileExtension COMPRESSED = new FileExtension("Compressed files",
      new TreeSet<>(Arrays.asList(".zip", ".a", ".ar", ".cpio", ".tar", ".gz", ".xz", ".pac", ".7z", ".bz2", ".arj", ".lzma", ".sz", ".z")));  
  
  /**
   * Unlike the other groups, BOOKS is public, so code outside this package can refer to it
   * directly.
   */
  public static FileExtension BOOKS = new FileExtension("E-Books", new TreeSet<>(Arrays.asList(".epub"))); 
  static FileExtension EMAIL = new FileExtension("Email archives",
      new TreeSet<>(Arrays.asList(".msg", ".mbox", ".pst", ".ost", ".eml"))); 
  
  static FileExtension FILES_WITH_NO_EXTENSION = new FileExtension("Files with no extension",
      new TreeSet<>(Arrays.asList("")));
  
  static FileExtension PRIVATE_KEYS = new FileExtension("Private Keys",
      new TreeSet<>(Arrays.asList(".id_rsa", ".pem", ".der", ".key", ".p12", ".pkk", ".pfx"))); 

  
  
}
