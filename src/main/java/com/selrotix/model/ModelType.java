/*
 * Enumerates model kinds with their integer codes. fromInt finds a constant by a linear scan and
 * returns null for any code that has no constant, such as 5 or 20. The codes are not contiguous.
 */
package com.selrotix.model;

/**
 * Selrotix model types.
 */
public enum ModelType
{
    TASK(1), RESPONSE(2), USER(3), TEAM(4), OLYMTASK(6), SCHOOL(7),
    SCHOOLBR(8), ESSAY(9), SCHOOLLOGO(10), CONTEST_AWARD(11), LOGIN_ENTRY(12),
    MAILING(13), SCHOOL_CLIENT(14), AWARD(15), SCHOOL_CONTEST(16), ADVERTISEMENT(17), ABOUT_US(18), PREMIUPRODUCT(19),
    REPRESENTATIVE_PHOTO(44);

    private int code;

    ModelType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ModelType fromInt(int code)
    {
        for(int i = 0; i < ModelType.values().length; i++) {
            if(ModelType.values()[i].getCode() == code) {
                return ModelType.values()[i];
            }
        }

        return null;
    }
}
