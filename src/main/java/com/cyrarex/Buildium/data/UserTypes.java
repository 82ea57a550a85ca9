/*
 * Maps user kinds to bit-flag values so that one combined flags integer can be split into a list
 * of types or reduced to a single dominant type.
 */
package com.cyrarex.Buildium.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum UserTypes
{
    NONE( 0 ),
    TENANT( 1 ),
    PROPERTY_MANAGER( 2 ),
    PROPERTY_OWNER( 4 ),
    VENDOR( 16 ),
    SYS_ADMIN( 32 );
    private final int value;

    private UserTypes( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public boolean hasFlag( int flags )
    {
        // True when this type's bit is set in flags; flags 6 matches PROPERTY_MANAGER (2) and
        // PROPERTY_OWNER (4). NONE has value 0, so it matches no flags value.
        return ( ( getValue() & flags ) != 0 );
    }

    public long getLevelId( boolean altId )
    {
        // TENANT picks 6 or 5 by altId, SYS_ADMIN and PROPERTY_MANAGER share 14, and NONE has no
        // case, so it returns -1.
        long result = -1;

        switch ( this )
        {
            case TENANT:
                result = altId ? 6 : 5;
                break;
            case PROPERTY_OWNER:
                result = 1;
                break;
            case VENDOR:
                result = 7;
                break;
            case SYS_ADMIN:
            case PROPERTY_MANAGER:
                result = 14;
                break;
        }

        return result;
    }

    public static List<UserTypes> listFromFlags( int flags )
    {
        // Follows declaration order, so flags 6 gives [PROPERTY_MANAGER, PROPERTY_OWNER], and
        // flags 0 gives an empty list.
        List<UserTypes> result = new ArrayList<UserTypes>();
        UserTypes[] userTypesArray = UserTypes.values();
        for ( UserTypes userType : userTypesArray )
        {
            if ( userType.hasFlag( flags ) )
            {
                result.add( userType );
            }
        }
        return result;
    }

    // Picks the highest-priority type whose flag is set.
    public static UserTypes fromFlags( int flags )
    {
        UserTypes result = NONE;

        // This order, not declaration order, decides ties: flags 6 gives PROPERTY_MANAGER, flags
        // 17 gives VENDOR, and flags 0 leaves NONE.
        UserTypes[] userTypePriorityArray = {
                SYS_ADMIN, PROPERTY_MANAGER, PROPERTY_OWNER, VENDOR, TENANT
        };

        for ( UserTypes userType : Arrays.asList( userTypePriorityArray ) )
        {
            if ( userType.hasFlag( flags ) )
            {
                result = userType;
                break;
            }
        }

        return result;
    }

}
