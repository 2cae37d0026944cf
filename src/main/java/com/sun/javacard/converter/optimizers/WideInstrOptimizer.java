package com.sun.javacard.converter.optimizers;

import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantPool;
import com.sun.javacard.jcfile.instructions.JcInstrBranch;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * The <code>WideInstrOptimizer</code> class selects the narrow or wide form
 * of branch and field instructions
 */
public class WideInstrOptimizer
{
    /**
     * The <code>JcPackage</code> object
     */
    JcPackage   jc_package;

    /**
     * Constructor
     *
     * @param jc_package    the top level <code>JcPackage</code> object
     */
    public WideInstrOptimizer(JcPackage jc_package)
    {
        //=============================================================
        // Save the package for later use
        //=============================================================
        this.jc_package = jc_package;
    }


    /**
     * Changes wide opcodes to narrow ones where possible. The first pass
     * narrows all branches and the field instructions with a byte-sized
     * index; the second pass widens the branches whose offset does not fit
     * in a byte.
     *
     * @return  the modified <code>JcPackage</code> object
     */
    public JcPackage optimize()
    {
        //=============================================================
        // Order the constant pool
        //=============================================================
        JcConstantPool  jc_cp = jc_package.getConstantPool();
        // Ordering is done before any field index is read in passOne, because whether a field
        // instruction can be narrowed is decided from those indices.
        jc_cp.order();

        //=============================================================
        // Get the list of JcClass objects
        //=============================================================
        JcClass         jc_classes[]    = jc_package.getClasses();

        for(int i = 0; i < jc_classes.length; i++) {

            //=========================================================
            // Get the list of JcMethod objects for each JcClass
            //=========================================================
            JcClass     jc_class    = jc_classes[i];
            JcMethod    jc_methods[]    = jc_class.getMethods();

            for(int j = 0; j < jc_methods.length; j++) {
                JcMethod    jc_method   = jc_methods[j];

                //=====================================================
                // Process
                //=====================================================
                passOne(jc_method);
                // passTwo starts from all-narrow branches and only ever widens, so each method
                // ends with the smallest branch forms whose offsets fit.
                passTwo(jc_method);
            }
        }

        //=============================================================
        // Finished, return the package
        //=============================================================
        return jc_package;
    }


    /**
     * Changes the wide branch instructions of a method to their narrow
     * versions, and the wide field instructions too if their index fits
     * in a byte
     *
     * @param   jc_method   the <code>JcMethod</code> object to be processed
     */
    private void passOne(JcMethod jc_method)
    {
        //=============================================================
        // Get and process each instruction
        //=============================================================
        JcInstruction   jc_instr    = jc_method.getCode();
        int             jc_opcode;

        while(jc_instr != null) {
            jc_opcode   = jc_instr.getOpcode();

            // Each narrow branch opcode is its wide opcode minus 56, e.g. 152 maps to 96 and 168
            // to 112. passTwo uses the same pairs in reverse.
            switch(jc_opcode) {
                // wide branches (152..168) to narrow branches (96..112)
                case 152:
                    setBranchInstr(jc_instr, 96);
                    break;
                case 153:
                    setBranchInstr(jc_instr, 97);
                    break;
                case 154:
                    setBranchInstr(jc_instr, 98);
                    break;
                case 155:
                    setBranchInstr(jc_instr, 99);
                    break;
                case 156:
                    setBranchInstr(jc_instr, 100);
                    break;
                case 157:
                    setBranchInstr(jc_instr, 101);
                    break;
                case 158:
                    setBranchInstr(jc_instr, 102);
                    break;
                case 159:
                    setBranchInstr(jc_instr, 103);
                    break;
                case 160:
                    setBranchInstr(jc_instr, 104);
                    break;
                case 161:
                    setBranchInstr(jc_instr, 105);
                    break;
                case 162:
                    setBranchInstr(jc_instr, 106);
                    break;
                case 163:
                    setBranchInstr(jc_instr, 107);
                    break;
                case 164:
                    setBranchInstr(jc_instr, 108);
                    break;
                case 165:
                    setBranchInstr(jc_instr, 109);
                    break;
                case 166:
                    setBranchInstr(jc_instr, 110);
                    break;
                case 167:
                    setBranchInstr(jc_instr, 111);
                    break;
                case 168:
                    setBranchInstr(jc_instr, 112);
                    break;
                // wide getfield/putfield to their narrow versions
                case 169:
                    // The field opcodes map in two runs with different steps: 169..172 to 131..134
                    // (minus 38), and 177..180 to 135..138 (minus 42).
                    optimizeFieldInstr(jc_instr, 131);
                    break;
                case 170:
                    optimizeFieldInstr(jc_instr, 132);
                    break;
                case 171:
                    optimizeFieldInstr(jc_instr, 133);
                    break;
                case 172:
                    optimizeFieldInstr(jc_instr, 134);
                    break;
                case 177:
                    optimizeFieldInstr(jc_instr, 135);
                    break;
                case 178:
                    optimizeFieldInstr(jc_instr, 136);
                    break;
                case 179:
                    optimizeFieldInstr(jc_instr, 137);
                    break;
                case 180:
                    optimizeFieldInstr(jc_instr, 138);
                    break;
            }

            jc_instr    = jc_instr.getNextInstr();
        }
    }


    /**
     * Convert the 2 byte field-related instructions to 1 byte instruction
     * if the field index is within a 1 byte range
     *
     * @param   jc_instr    the <code>JcInstruction</code> object to be
     *                      optimized
     * @param   narrow_opcode   the corresponding narrow version of the instr.
     */
    private void optimizeFieldInstr(JcInstruction jc_instr, int narrow_opcode)
    {
        //=============================================================
        // Get the constant field index
        //=============================================================
        JcInstrFieldRef     instr_field_ref =
                                (JcInstrFieldRef)jc_instr;
        // The instruction is narrowed only when bits 8 to 15 of the index are clear, so index
        // 0x00FF narrows and 0x0100 stays wide. Field instructions left wide are not revisited in
        // passTwo.
        JcConstantFieldRef  const_field_ref =
                                instr_field_ref.getFieldRef();

        //=============================================================
        // If the index is within a byte range, get the corresponding
        // narrow instruction.
        //=============================================================
        if((const_field_ref.getIndex() & 0xFF00) == 0) {
            instr_field_ref.setWideInstr(false);
            instr_field_ref.setOpcode(narrow_opcode);
        }
    }


    /**
     * Converts a wide-version of a branch instruction to its narrow version.
     * Branches whose offset does not fit in a byte are widened again in
     * the second pass.
     *
     * @param   jc_instr    the <code>JcInstruction</code> object to be
     *                      optimized.
     * @param   narrow_opcode   the corresponding narrow version of the instr.
     */
    private void setBranchInstr(JcInstruction jc_instr, int narrow_opcode)
    {
        //=============================================================
        // Assume a narrow branch for now
        //=============================================================
        JcInstrBranch   branch_instr = (JcInstrBranch)jc_instr;
        // The branch is narrowed unconditionally, because offsets cannot be judged until every
        // instruction in the method has its size from this pass. passTwo restores the wide form
        // where the offset needs it.
        branch_instr.setWideInstr(false);
        branch_instr.setOpcode(narrow_opcode);
    }


    /**
     * Passes through a method's instructions and changes narrow branch
     * opcodes to wide ones where the offset does not fit in a byte,
     * repeating until nothing changes.
     *
     * @param   jc_method   the <code>JcMethod</code> object to be processed
     */
    private void passTwo(JcMethod jc_method)
    {
        //=============================================================
        // Sanity check
        //=============================================================
        JcInstruction code  = jc_method.getCode();
        if(code == null) {
            return;
        }

        //=============================================================
        // Keep trying to resolve branches
        //=============================================================
        boolean changed     = true;
        // Widening one branch grows the code and can push another branch's offset out of byte
        // range, so passes repeat until one widens nothing. The loop ends because only narrow
        // opcodes are examined and a widened branch is never narrowed again, so each repeat
        // converts at least one more branch.
        while(changed) {

            //=========================================================
            // Widening a branch moves later code, so repeat if required
            //=========================================================
            boolean     branch_changed  = false;
            // A pass that widens no branch leaves changed false and ends the loop.
            changed     = false;
            JcInstruction   jc_instr        = code;
            int             jc_opcode;

            //=========================================================
            // Get and process each instruction
            //=========================================================
            while(jc_instr != null) {
                jc_opcode = jc_instr.getOpcode();

                switch(jc_opcode) {
                    // narrow branches (96..112) to wide branches (152..168)
                    case 96:
                        branch_changed = optimizeBranchInstr(jc_instr, 152,
                                                    jc_method);
                        break;
                    case 97:
                        branch_changed = optimizeBranchInstr(jc_instr, 153,
                                                    jc_method);
                        break;
                    case 98:
                        branch_changed = optimizeBranchInstr(jc_instr, 154,
                                                    jc_method);
                        break;
                    case 99:
                        branch_changed = optimizeBranchInstr(jc_instr, 155,
                                                    jc_method);
                        break;
                    case 100:
                        branch_changed = optimizeBranchInstr(jc_instr, 156,
                                                    jc_method);
                        break;
                    case 101:
                        branch_changed = optimizeBranchInstr(jc_instr, 157,
                                                    jc_method);
                        break;
                    case 102:
                        branch_changed = optimizeBranchInstr(jc_instr, 158,
                                                    jc_method);
                        break;
                    case 103:
                        branch_changed = optimizeBranchInstr(jc_instr, 159,
                                                    jc_method);
                        break;
                    case 104:
                        branch_changed = optimizeBranchInstr(jc_instr, 160,
                                                    jc_method);
                        break;
                    case 105:
                        branch_changed = optimizeBranchInstr(jc_instr, 161,
                                                    jc_method);
                        break;
                    case 106:
                        branch_changed = optimizeBranchInstr(jc_instr, 162,
                                                    jc_method);
                        break;
                    case 107:
                        branch_changed = optimizeBranchInstr(jc_instr, 163,
                                                    jc_method);
                        break;
                    case 108:
                        branch_changed = optimizeBranchInstr(jc_instr, 164,
                                                    jc_method);
                        break;
                    case 109:
                        branch_changed = optimizeBranchInstr(jc_instr, 165,
                                                    jc_method);
                        break;
                    case 110:
                        branch_changed = optimizeBranchInstr(jc_instr, 166,
                                                    jc_method);
                        break;
                    case 111:
                        branch_changed = optimizeBranchInstr(jc_instr, 167,
                                                    jc_method);
                        break;
                    case 112:
                        branch_changed = optimizeBranchInstr(jc_instr, 168,
                                                    jc_method);
                        break;
                }

                //=====================================================
                // If opcode converted to wide, keep track
                //=====================================================
                if(branch_changed) {
                    changed = true;
                }

                //=====================================================
                // Get the next instruction
                //=====================================================
                jc_instr    = jc_instr.getNextInstr();
            }
        }
    }


    /**
     * Converts a narrow-version of a branch instruction to its wide version
     * if the branch offset does not fit in a single byte.
     *
     * @param   jc_instr    the <code>JcInstruction</code> object to be 
     *                      optimized.
     * @param   wide_opcode the corresponding wider version of the instr.
     * @param   jc_method   the <code>JcMethod</code> object to which the instr
     *                      belongs to.
     *
     * @return  true if the instruction was widened, else false.
     */
    private boolean optimizeBranchInstr(JcInstruction jc_instr,
                                        int wide_opcode,
                                        JcMethod jc_method)
    {
        //=============================================================
        // Compute the branch offset. If it is not a byte offset
        // then convert to wide version.
        //=============================================================
        JcInstrBranch   branch_instr = (JcInstrBranch)jc_instr;
        int             label        = branch_instr.getBranchLabel();
        // The offset runs from the start of the branch to the start of its target, using current
        // sizes. A branch at pc 10 with a target at pc 200 gives 190, outside the signed byte
        // range, so it is widened; a target at pc 0 from pc 30 gives -30 and stays narrow.
        int             offset       = computeOffset(jc_instr, label, jc_method);

        // type 1 is the byte data type
        if(DataType.getType(offset) != 1) {
            branch_instr.setWideInstr(true);
            branch_instr.setOpcode(wide_opcode);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Computes the relative offset of the branch offset
     *
     * @param   jc_instr    the <code>JcInstruction</code> object to be 
     *                      optimized.
     * @param   label       the target label of the branch instr
     * @param   jc_method   the <code>JcMethod</code> object to which the instr
     *                      belongs to.
     *
     * @return  the relative offset of the branch target
     */
    private int computeOffset(JcInstruction jc_instr, int label, JcMethod jc_method)
    {
        // Each call rescans the whole method, so the offset reflects widenings made earlier in the
        // same pass.
        JcInstruction   code    = jc_method.getCode();
        JcInstruction   target_instr = null;

        //=============================================================
        // Get the target instruction
        //=============================================================
        while(code != null) {
            // The first instruction carrying the label is taken as the target.
            if(code.getLabel() == label) {
                target_instr    = code;
                break;
            }
            code    = code.getNextInstr();
        }

        // A branch label that no instruction carries means the instruction list is inconsistent,
        // so conversion stops with an internal error.
        if(target_instr == null) {
            throw new ConverterInternalError();
        }

        //=============================================================
        // Find the branch instruction and the target's program counter
        //=============================================================
        int     branch_pc   = 0;
        int     target_pc   = 0;
        int     current_pc  = 0;

        code    = jc_method.getCode();
        while(code != null) {
            // Both pcs are found in one scan; a branch to itself gives offset 0.
            if(code == jc_instr) {
                branch_pc   = current_pc;
            }
            
            if(code == target_instr) {
                target_pc   = current_pc;
            }
            // The pc of an instruction is the sum of the sizes of all instructions before it.
            current_pc  += code.getSizeInBytes();
            code    = code.getNextInstr();
        }
        return (target_pc - branch_pc);
    }
}
