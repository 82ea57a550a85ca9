/*
 * A TypeIdText subtype that adds no fields or behaviour of its own.
 */
package com.cyrarex.Buildium.data;

public class Role extends TypeIdText
{

}
