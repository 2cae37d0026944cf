package com.sun.javacard.converter.optimizers;

import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrByteValue;
import com.sun.javacard.jcfile.instructions.JcInstrIncrement;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * The <code>SincInstrOptimizer</code> class scans for patterns in the byte
 * code which can be optimized
 */
public class SincInstrOptimizer
{
    /**
     * The <code>JcPackage</code> object
     */
    JcPackage   jc_package;

    /**
     * The local var index parameter to the sinc instruction
     */
    private int index;

    /**
     * The value of the constant in the pattern
     */
    private int const_value;

    /**
     * The store instruction
     */
    private JcInstruction store_instr;

    /**
     * Constructor
     *
     * @param jc_package    the top level <code>JcPackage</code> object
     */
    public SincInstrOptimizer(JcPackage jc_package)
    {
        //=============================================================
        // Save the package for later use
        //=============================================================
        this.jc_package = jc_package;
    }


    /**
     * This method scans through the <code>JcPackage</code> object and replaces
     * the SLOAD (load opcode), SCONST||BSPUSH (constant opcode), SADD||SSUB
     * (arithmetic opcode), SSTORE (store opcode) patterns with a single SINC
     * instruction
     *
     * @return  the modified <code>JcPackage</code> object
     */
    public JcPackage optimize()
    {
        //=============================================================
        // Get the list of JcClass objects
        //=============================================================
        JcClass     jc_classes[]    = jc_package.getClasses();

        for(int i = 0; i < jc_classes.length; i++) {
            JcClass     jc_class    = jc_classes[i];

            //=========================================================
            // Get the list of JcMethod objects for each JcClass
            //=========================================================
            JcMethod    jc_methods[]    = jc_class.getMethods();

            for(int j = 0; j < jc_methods.length; j++) {
                JcMethod    jc_method   = jc_methods[j];

                //=====================================================
                // Examine the method byte code.
                //=====================================================
                optimizeByteCode(jc_method);
            }
        }

        //=============================================================
        // Finished, return the package
        //=============================================================
        return jc_package;
    }


    /**
     * This method scans for patterns in the JCVM byte code. If a pattern is
     * matched SLOAD (load opcode), SCONST||BSPUSH (constant opcode), SADD||SSUB
     * (arithmetic opcode), SSTORE (store opcode) it is replaced with a single
     * SINC instruction.
     *
     * @param   jc_method   the <code>JcMethod</code> object to be optimized.
     */
    private void optimizeByteCode(JcMethod jc_method)
    {
        //=============================================================
        // Get the first instruction
        //=============================================================
        JcInstruction   cur_instr   = jc_method.getCode();

        //=============================================================
        // If there are no instructions return
        //=============================================================
        if(cur_instr == null) {
            return;
        }

        //=============================================================
        // Step through
        //=============================================================
        while(cur_instr != null) {

            //=========================================================
            // Reset state
            //=========================================================
            reset();

            //=========================================================
            // Do we have the peep hole pattern?
            //=========================================================
            boolean found_pattern = false;
            // examinePattern fills index, const_value and store_instr as a side effect. They are
            // used below only when it returns true, and reset() above clears any partial match
            // left by the previous start.
            found_pattern = examinePattern(cur_instr);

            // Example: sload_2, bspush 10, ssub, sstore_2 becomes one sinc on local 2 with
            // constant -10.
            if(found_pattern) {

                //=====================================================
                // yes, Get the corresponding sinc instruction
                //=====================================================
                JcInstruction   sinc_instr  =
                    new JcInstrIncrement(89, index, const_value);

                //=====================================================
                // Fix label if any
                //=====================================================
                int label   = cur_instr.getLabel();
                // The sinc takes over the load's label so branches to the load now land on it. The
                // other three instructions were checked to carry no label, so no branch target is
                // lost.
                sinc_instr.setLabel(label);

                //=====================================================
                // Now update the linked list of instructions.
                // First handle the previous instruction.
                //=====================================================
                int line_num = cur_instr.getSourceLineNumber();
                sinc_instr.setSourceLineNumber(line_num);

                JcInstruction   prev_instr = cur_instr.getPrevInstr();
                if(prev_instr == null) {
                    // When the load was the first instruction, the method's code head must point
                    // at the sinc, otherwise the method would still begin with the old load.
                    jc_method.setCode(sinc_instr);
                } else {
                    prev_instr.setNextInstr(sinc_instr);
                    sinc_instr.setPrevInstr(prev_instr);
                }

                //=====================================================
                // Next handle the next instruction
                //=====================================================
                JcInstruction   next_instr = store_instr.getNextInstr();
                // This is the successor of the store, not of the load, so all four matched
                // instructions drop out of the list.
                sinc_instr.setNextInstr(next_instr);
                if(next_instr != null) {
                    next_instr.setPrevInstr(sinc_instr);
                }

                //=====================================================
                // Done with pattern optimization, get the next
                // instruction to be examined.
                //=====================================================
                cur_instr   = sinc_instr;
            }
            // After a match cur_instr is the sinc, so scanning resumes at the instruction after
            // the old store and the sinc is never examined again. Without a match it moves by one,
            // so every start position is still tried.
            cur_instr   = cur_instr.getNextInstr();
        } // while
    }

    /**
     * Examines whether the load, constant, arithmetic, store pattern starts
     * at the given instruction, with no labels inside the pattern.
     * @param cur_instr the instruction at which the pattern has started.
     * @return returns true if pattern is found else false.
     */
    private boolean examinePattern(JcInstruction cur_instr)
    {
        // The checks run in this order because each depends on state left by the one before. The
        // load sets index, which the store must match, and the constant sets const_value, which a
        // subtract negates.
        if(!checkLoadInstr(cur_instr))
            return false;

        JcInstruction   next_instr = cur_instr.getNextInstr();
        // -1 means no label. A labelled instruction inside the pattern is a branch target, and
        // folding it into the sinc would remove that entry point.
        if(next_instr.getLabel() != -1)
            return false;

        if(!checkConstantInstr(next_instr))
            return false;

        next_instr = next_instr.getNextInstr();
        if(next_instr.getLabel() != -1)
            return false;

        if(!checkArithmeticInstr(next_instr))
            return false;

        next_instr = next_instr.getNextInstr();
        if(next_instr.getLabel() != -1)
            return false;

        if(!checkStoreInstr(next_instr))
            return false;

        return true;
    }


    /**
     * Checks if the given <code>JcInstruction</code> object
     * is a valid load from local variable instruction. If yes, the index of
     * the local variable is saved.
     *
     * @param   jc_instr    the <code>JcInstruction</code> object to be checked
     *
     * @return  returns true if a valid load instruction else false.
     */
    private boolean checkLoadInstr(JcInstruction jc_instr)
    {
        //=============================================================
        // Sanity check
        //=============================================================
        if(jc_instr == null) {
            return false;
        }
        int opcode  = jc_instr.getOpcode();

        switch(opcode) {
            case 22: // sload
                // The explicit form carries the local index as an operand; the four short forms
                // below encode locals 0 to 3 in the opcode.
                index = ((JcInstrByteIndex)jc_instr).getIndex();
                return true;
            case 28: // sload_0
                index = 0;
                return true;
            case 29: // sload_1
                index = 1;
                return true;
            case 30: // sload_2
                index = 2;
                return true;
            case 31: // sload_3
                index = 3;
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if the given <code>JcInstruction</code> object
     * is a valid constant value generator.
     *
     * @param   jc_instr    the <code>JcInstruction</code> object to be checked
     *
     * @return  returns true if is a valid constant value generator else false.
     */
    private boolean checkConstantInstr(JcInstruction jc_instr)
    {
        //=============================================================
        // Sanity check
        //=============================================================
        if(jc_instr == null) {
            return false;
        }

        //=============================================================
        // Get the opcode
        //=============================================================
        int opcode  = jc_instr.getOpcode();

        switch(opcode) {
            case 2: // sconst_m1
                const_value = -1;
                return true;
            case 3: // sconst_0
                const_value = 0;
                return true;
            case 4: // sconst_1
                const_value = 1;
                return true;
            case 5: // sconst_2
                const_value = 2;
                return true;
            case 6: // sconst_3
                const_value = 3;
                return true;
            case 7: // sconst_4
                const_value = 4;
                return true;
            case 8: // sconst_5
                const_value = 5;
                return true;
            case 16: // bspush
                // The constant comes from the byte operand, so a subtract of the most negative
                // byte value needs the special case in checkArithmeticInstr.
                const_value = ((JcInstrByteValue)jc_instr).getValue();
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if the given <code>JcInstruction</code> object is an add or a
     * subtract; for a subtract the constant is negated.
     *
     * @param   jc_instr    the <code>JcInstruction</code> object to be checked
     *
     * @return  returns true if a usable arithmetic instruction else false.
     */
    private boolean checkArithmeticInstr(JcInstruction jc_instr) {
        //=============================================================
        // Sanity check
        //=============================================================
        if(jc_instr == null) {
            return false;
        }

        //=============================================================
        // Get the opcode
        //=============================================================
        int opcode  = jc_instr.getOpcode();

        // An add keeps the constant unchanged.
        if(opcode == 65) { // sadd
            return true;
        }

        if(opcode == 67) { // ssub
            // -(-128) does not fit in a byte
            if(const_value == -128)
                return false;
            // Example: sconst_3 then ssub gives const_value -3, so the sinc adds -3 to the local.
            const_value = -const_value;
            return true;
        }
        return false;
    }

    /**
     * Checks if the given <code>JcInstruction</code> object
     * is a valid store to the same local variable that was loaded. If yes,
     * the store instruction is saved.
     *
     * @param   jc_instr    the <code>JcInstruction</code> object to be checked
     *
     * @return  returns true if a valid store instruction else false.
     */
    private boolean checkStoreInstr(JcInstruction jc_instr)
    {
        //=============================================================
        // Sanity check
        //=============================================================
        if(jc_instr == null) {
            return false;
        }
        int opcode  = jc_instr.getOpcode();

        //=============================================================
        // Process  the opcode
        //=============================================================
        switch(opcode) {
            case 41: { // sstore
                    int store_index = ((JcInstrByteIndex)jc_instr).getIndex();

                    // A store to a different local is not an increment: sload_1, sconst_1, sadd,
                    // sstore_2 is left unchanged.
                    if(store_index == index) {
                        // store_instr is set only on a full match, and optimizeByteCode takes the
                        // successor of this instruction as the tail of the splice.
                        store_instr = jc_instr;
                        return true;
                    } else {
                        return false;
                    }
                }

            case 47: // sstore_0
                if(index == 0) {
                    store_instr = jc_instr;
                    return true;
                } else {
                    return false;
                }

            case 48: // sstore_1
                if(index == 1) {
                    store_instr = jc_instr;
                    return true;
                } else {
                    return false;
                }

            case 49: // sstore_2
                if(index == 2) {
                    store_instr = jc_instr;
                    return true;
                } else {
                    return false;
                }

            case 50: // sstore_3
                if(index == 3) {
                    store_instr = jc_instr;
                    return true;
                } else {
                    return false;
                }

            default:
                return false;
        }
    }

    /**
     * Method to reset the internal state.
     */
    private void reset() {
        // Zero is a valid local index, but index is only read after checkLoadInstr has overwritten
        // it for the same start instruction.
        index = 0;
        const_value = 0;
        store_instr = null;
    }
}
