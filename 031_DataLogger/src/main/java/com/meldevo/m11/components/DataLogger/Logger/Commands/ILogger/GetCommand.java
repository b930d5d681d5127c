package com.meldevo.m11.components.DataLogger.Logger.Commands.ILogger;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ICommand;

		/**
		 * Represents the information required to perform a <code>Get</code>
		 * operation on a specific <code>ObjectId</code>
		 */
		public class GetCommand implements ICommand
		{

			/**
			 * The <code>ObjectId</code> that determines on what object we would like to <code>get</code> the value for
			 */
			private ObjectId theObjectId;

			/**
			 * Where we'd like the result to be put
			 */
			private GetResult theGetResult;

			/**
			 * An additional parameter for the get operation; null if none was given
			 */
			private Object theGetObject;

			/**
			 * Creates a new <code>GetCommand</code> using the given <code>objectId</code>
			 * and <code>getResult</code>
			 * 
			 * @param objectId
			 *            The id of the ISource that we would like to <code>get</code> the value from
			 * @param getResult
			 *            The source that will be delivering the value
			 * @throws NullPointerException
			 *             If one of the arguments is null
			 */
			public GetCommand(ObjectId objectId, GetResult getResult) throws NullPointerException {
				// Checking both arguments before any field is assigned means a failed call leaves
				// no half-built command, and every instance that exists can rely on a non-null id
				// and result.
				if (objectId == null || getResult == null) {
					throw new NullPointerException();
				}
				this.theObjectId = objectId;
				this.theGetResult = getResult;
			}

			/**
			 * Creates a new <code>GetCommand</code> using the given <code>objectId</code>,
			 * <code>getResult</code> and <code>getObject</code>
			 * 
			 * @param objectId
			 *            The id of the ISource that we would like to <code>get</code> the value from
			 * @param getResult
			 *            The source that will be delivering the value
			 * @param getObject
			 *            An object and additional parameter for the get operation, may be null
			 * @throws NullPointerException
			 *             If <code>objectId</code> or <code>getResult</code> is null
			 */
			public GetCommand(ObjectId objectId, GetResult getResult, Object getObject) throws NullPointerException {
				// Same check as the two-argument constructor; only getObject is allowed to be null
				// here.
				if (objectId == null || getResult == null) {
					throw new NullPointerException();
				}
				this.theObjectId = objectId;
				this.theGetResult = getResult;
				// A null getObject is stored as given, so callers of getObject must handle null.
				this.theGetObject = getObject;
			}

			/**
			 * Returns the id of the object whose value we want to <code>get</code>
			 * 
			 * @return <code>ObjectId</code>
			 */
			public ObjectId getObjectId() {
				return this.theObjectId;
			}

			/**
			 * Returns the source that will be delivering the value
			 * 
			 * @return <code>GetResult</code>
			 */
			public GetResult getResult() {
				return this.theGetResult;
			}

			/**
			 * Returns the Object for this get operation
			 * 
			 * @return <code>Object</code>
			 */
			public Object getObject() {
				// Returns null when the two-argument constructor was used.
				return this.theGetObject;
			}

			/**
			 * Set error result for this operation
			 */
			public void setErrorResult() {
				// The result was checked for null at construction, so this call cannot fail on a
				// missing result object.
				this.theGetResult.setError();
			}
		}
