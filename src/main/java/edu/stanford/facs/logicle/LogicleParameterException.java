/*
 * An IllegalArgumentException subtype that carries only a message string.
 */
package edu.stanford.facs.logicle;

public class LogicleParameterException extends IllegalArgumentException
{
	private static final long serialVersionUID = 6759739726347190123L;
	public LogicleParameterException(String message)
	{
		super(message);
	}
}
