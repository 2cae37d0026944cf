package com.sun.midp.converter;

/**
 * Generate Transform Report
 */
public class caReport {
    /**
     * Grows in call order: startReport, then startRow/add.../endRow per file, then endReport.
     * getReport returns whatever has been appended so far.
     */
    private StringBuffer sb;

    /**
     * Constructor
     */
    public caReport() {
	// 100 is only the starting capacity; the buffer grows as needed.
	sb = new StringBuffer(100);
    }

    /**
     * Start report
     */
    public void startReport() {
	sb.append("<html><head><title>Converted Result</title></head>" + 
		  "<body bgcolor=\"#FFFFFF\" text=\"#000000\">" +
		  "<table width=\"100%\" border=\"0\" " +
		  "cellspacing=\"1\" cellpadding=\"1\">");
    }

    /**
     * Start row
     */
    public void startRow() {
	sb.append("<tr><td><p>");
    }
    
    /**
     * Add filename
     * 
     * @param filename filename of the converted file
     */
    public void addFileName(String filename) {
	sb.append("<b>File:</b>");
	sb.append(filename);
        sb.append("<br>");
    }
    
    /**
     * Add result
     * 
     * @param log result from conversion
     */
    public void addResult(String log) {
	sb.append("<b>Result:</b>");
	sb.append(log);
        sb.append("<br>");
    }
    
        /**
     * Add destination
     * 
     * @param destination Absolute path from where the converted file is read
     */
    public void addDestination(String destination) {
	sb.append("<b>Destination:</b>");
	sb.append(destination);
        sb.append("<br>");
    }
    
    /**
     * End row
     */
    public void endRow() {
	sb.append("</td></tr><p>");
    }
    
    /**
     * End report
     */
    public void endReport() {
	sb.append("</table></body></html>");
    }
    
    /**
     * Get complete transform report
     * 
     * @return generated html report
     */
    public String getReport() {
	return sb.toString();
    } 
}
