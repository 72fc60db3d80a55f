package com.zenrelix.ascema.managerdomain.web.importexport;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.managerdomain.web.PatternType;

import java.io.Serializable;

/**
 * A pattern is exported either as a blob or as an expression with two sides and an operator; the
 * unused fields of the other form stay null.
 */
public class PatternExport implements Serializable{
    private static final long serialVersionUID = 42L; //for java serialization
    private String displayName;
    /**
     * Stores the id of the general PatternType rather than the special type, so several special
     * types can map to the same number and the exact special type is not kept.
     */
    int patternType; //we have to reduce the range from the SPTID numbers to the PatternType numbers
    private byte[] patternBlob;
    private String description;
    private String lhs; // left and right hand side of the expression
    private String rhs; // left and right hand side of the expression    
    private String operator;
    private String serVersion; //version of this class for forward/backward compatibility
    
    public PatternExport(String displayName, SpecialPatternType spt, byte[] patternBlob){
        this.displayName = displayName;
        // A special type with no PatternType mapping, or a null result from the mapping, fails
        // here with no fallback.
        this.patternType = PatternType.fromSpecialPatternType(spt).getId(); //convert the special pattern type to general pattern type
        this.patternBlob = patternBlob;
        this.serVersion = "1";
    }

    /**
     * Expression form: patternBlob stays null, so a reader must check which form it has before
     * using the blob.
     */
    public PatternExport(String displayName, String description, SpecialPatternType spt, 
            String lhs, String rhs, String operator){
        this.displayName = displayName;
        this.description = description;
        this.patternType = PatternType.fromSpecialPatternType(spt).getId(); //convert the special pattern type to general pattern type
        this.lhs = lhs;
        this.rhs = rhs;
        this.operator = operator;
        this.serVersion = "1";
    }
    
    /**
     * Leaves patternType at 0 and every reference field null, including serVersion.
     */
    public PatternExport(){}

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the patternType
     */
    public int getPatternType() {
        return patternType;
    }

    /**
     * @return the patternBlob
     */
    public byte[] getPatternBlob() {
        return patternBlob;
    }

    /**
     * @return the lhs
     */
    public String getLhs() {
        return lhs;
    }

    /**
     * @return the rhs
     */
    public String getRhs() {
        return rhs;
    }

    /**
     * @return the operator
     */
    public String getOperator() {
        return operator;
    }

    /**
     * @return the serVersion
     */
    public String getSerVersion() {
        return serVersion;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }    
}
