package oracle.goldengate.handler.xml.operations;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
	XMLFileWriterProperties.java - A place to capture the XMLFileWriterHandler
	parameter settings.
*/
public class XMLFileWriterProperties
{
//  These are the base cartridge property values.
	private long	maxFileSize = 100 * 1024 * 1024;
	/**
	 * Must be set; a null path makes generateXMLFileName throw NullPointerException.
	 */
	private String filePath;		//	Required. No default.
	private String filePrefix = "";
	private String	fileSuffix = ".xml";
	private String	encoding = "UTF-8";
	private boolean includeTokens = false;
	private boolean includeBefore = false;

	public XMLFileWriterProperties()
	{
	}

	public void setMaxFileSize(long size)
	{
		maxFileSize = size;
	}
	public long getMaxFileSize()
	{
		return maxFileSize;
	}
	
	public void setFilePath(String path)
	{
		filePath = path;
	}
	public String getFilePath()
	{
		return filePath;
	}
	
	public void setFilePrefix(String name)
	{
		filePrefix = name;
	}
	public String getFilePrefix()
	{
		return filePrefix;
	}
	
	public void setFileSuffix(String name)
	{
		fileSuffix = name;
	}
	public String getFileSuffix()
	{
		return fileSuffix;
	}
	
	public void setEncoding(String enc)
	{
		encoding = enc;
	}
	public String getEncoding()
	{
		return encoding;
	}
	
	public void setIncludeTokens(String includeTokens)
	{
		// Only "true", in any letter case, yields true; null or any other text yields false.
		this.includeTokens = Boolean.parseBoolean(includeTokens);
	}
	public boolean getIncludeTokens()
	{
		return includeTokens;
	}
	
	public void setIncludeBefore(String includeBefore)
	{
		this.includeBefore = Boolean.parseBoolean(includeBefore);
	}
	public boolean getIncludeBefore()
	{
		return includeBefore;
	}
	
	/**
	 * Generate the file name that will be used to when creating the XML file.
	 * 
	 * @return The generated file name including path.
	 */
	public String generateXMLFileName() {
		StringBuilder sb = new StringBuilder();
		String rootFilePath = getFilePath();
		sb.append(rootFilePath);
		// A "/" is added unless the path already ends with one. For example, path "out" with
		// prefix "gg_" gives "out/gg_" + timestamp + ".xml", and an empty path starts the name at
		// "/".
		if (rootFilePath.isEmpty() || rootFilePath.charAt(rootFilePath.length() - 1) != '/')
			sb.append("/");
		if (!filePrefix.isEmpty())
			sb.append(filePrefix);
		sb.append(generateTimeStamp());
		sb.append(fileSuffix);
		return sb.toString();
	}
	
	/**
	 * Generate the timestamp portion of the generated file name and return a string
	 * containing that value. Names generated within the same millisecond are the same, so the
	 * writer builds a name again while a file has it.
	 * 
	 * @return A string containing the formatted timestamp to be used when generating file names.
	 */
	private String generateTimeStamp() {
		// A new formatter is made on each call rather than shared. It uses the local time zone,
		// and its zero-padded 24-hour fields make names sort in time order.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
	    return sdf.format(new Date());
	}
}
