package com.meldevo.m11.arch;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A tree structure for object identifiers, used for registration and lookup of values by
 * object id.
 */
public class ObjectIdTree {

    /**
     * The initial capacity of each object id tree hashtable structure (per level).
     */
    private static final int kInitialHashtableCapacity = 3;

    /**
     * The load factor for each object id tree node hashtable.
     */
    private static final float kHashtableLoadFactor = (float) 0.9;

    /**
     * The root of the object id tree.
     */
    private ObjectIdTreeNode theRoot;

    /**
     * Creates a new ObjectIdTree object.
     */
    public ObjectIdTree () {
        super();
        theRoot = new ObjectIdTreeNode();
        return;
    }

    /**
     * Registers a new node into this object id tree.
     *
     * @param node_id The object id of the node being added to the tree.
     * @param node_value The value to add at this node.
     */
    public void addNode(final ObjectId node_id, final Object node_value) {
        
        // Traverse the tree to find the node, creating it along the way
        ObjectIdTreeNode node = theRoot;
        // Walking one level per element makes a node's depth equal its id length; an empty id sets
        // the root value.
        Enumeration id_value = node_id.getValue();
        while (id_value.hasMoreElements()) {
            Integer id_number = (Integer) id_value.nextElement();
            ObjectIdTreeNode next_node = node.getChild(id_number);
            
            // Check to see if I need to create the node
            if (next_node == null) {
                // Missing intermediate nodes are created with no value, so they act only as branch
                // points.
                next_node = new ObjectIdTreeNode(node);
                node.addChild(id_number, next_node);
                node = next_node;
            }
            
            // Node already exists - continue with the search
            else {
                node = next_node;
            }
        }
        
        // Set the node value
        node.setNodeValue(node_value);

        return;
    }

    /**
     * Deletes a node from this object id tree.
     *
     * @param node_id The object id of the node being deleted from the tree.
     *
     * @throws RegistrationException The object id was not registered.
     */
    public void deleteNode(final ObjectId node_id) throws RegistrationException {
        // Traverse the tree to find the node
        ObjectIdTreeNode node = theRoot;
        Enumeration id_value = node_id.getValue();
        boolean not_found = false;
        // The walk stops at the first missing child, which means the id was never registered.
        while (id_value.hasMoreElements() && !not_found) {
            Integer id_number = (Integer) id_value.nextElement();
            ObjectIdTreeNode next_node = node.getChild(id_number);

            // Check to see if I found the node
            if (next_node == null) {
                not_found = true;
            }

                // Node exists - continue with the search
            else {
                node = next_node;
            }
        }

        // Remove the node from its parent
        if (!not_found) {
            ObjectIdTreeNode parent_node = node.getParent();
            // Values registered below this id stay: the node only loses its own value.
            node.setNodeValue(null);

            // Now clean up the branch (if I have to)
            while ((node.numberOfChildren() == 0) && (node.getNodeValue() == null)
                && (node.getParent() != null)) {
                parent_node = node.getParent();
                parent_node.removeChild(node.getPosition());
                node = parent_node;
            }
        }

            // Node not found - throw exception
        else {
            // A partial match also counts as not registered.
            throw new RegistrationException(RegistrationException.kObjectIdNotRegistered);
        }

        return;
    }

    /**
     * Finds all the nodes that match the supplied object id.
     *
     * @param node_id The object id to find.
     *
     * @return An enumeration of all the nodes that match the supplied object id.
     */
    public Enumeration findAllMatches(final ObjectId node_id) {

        // The result (list) of all the matching nodes
        Vector nodes = new Vector();

        // Traverse the tree along the object id, collecting the node values
        ObjectIdTreeNode node = theRoot;
        if (node_id != null) {
            // The root value is collected first, so a value registered on the empty id matches
            // every lookup.
            Object node_value = node.getNodeValue();
            if (node_value != null) {
                nodes.addElement(node_value);
            }
            Enumeration id_value = node_id.getValue();
            boolean not_found = false;
            while (id_value.hasMoreElements() && !not_found) {
                Integer id_number = (Integer) id_value.nextElement();
                ObjectIdTreeNode next_node = node.getChild(id_number);

                // Check to see if I found the end of the search
                if (next_node == null) {
                    not_found = true;
                }

                    // Node exists - continue with the search
                else {
                    // Values are collected shallowest first, one per registered prefix of the id.
                    node_value = next_node.getNodeValue();
                    if (node_value != null) {
                        nodes.addElement(node_value);
                    }
                    node = next_node;
                }
            }
        }
        
        // A null id yields an empty enumeration rather than an exception.
        return nodes.elements();
    }

    /**
     * Finds and returns the closest match of the specified object id in the tree.
     *
     * @param node_id The object id to search for.
     *
     * @return The closest match of the object id.
     */
    public Object findClosestMatch(final ObjectId node_id) {

        // The result of the closest match
        Object closest_value = null;

        // Traverse the tree along the object id, keeping the deepest node value
        ObjectIdTreeNode node = theRoot;
        if (node_id != null) {
            Enumeration id_value = node_id.getValue();
            boolean not_found = false;
            // Only nodes with values replace the result, so the deepest registered prefix wins.
            while (id_value.hasMoreElements() && !not_found) {
                Integer id_number = (Integer) id_value.nextElement();
                ObjectIdTreeNode next_node = node.getChild(id_number);

                // Check to see if I found the end of the search
                if (next_node == null) {
                    not_found = true;
                }

                    // Node exists - continue with the search
                else {
                    // The root value is never considered here, unlike findAllMatches.
                    Object node_value = next_node.getNodeValue();
                    if (node_value != null) {
                        closest_value = node_value;
                    }
                    node = next_node;
                }
            }
        }

        // Null means no registered prefix was found, or the id was null.
        return closest_value;
    }

    /**
     * Finds and returns the value of the node with the specified object id.
     *
     * @param node_id The object id to search for.
     *
     * @return The value of the node with the specified object id, null if not found.
     */
    public Object findNode(final ObjectId node_id) {

        // The result of the node search
        Object node_value = null;

        // Traverse the tree to find the node
        ObjectIdTreeNode node = theRoot;
        // A null id throws here, unlike the two match methods.
        Enumeration id_value = node_id.getValue();
        boolean not_found = false;
        while (id_value.hasMoreElements() && !not_found) {
            Integer id_number = (Integer) id_value.nextElement();
            ObjectIdTreeNode next_node = node.getChild(id_number);

            // Check to see if I found the node
            if (next_node == null) {
                not_found = true;
            }

                // Node exists - continue with the search
            else {
                node = next_node;
            }
        }

        // A node reached only as a branch point still returns null, the same as a missing id.
        if (!not_found) {
            node_value = node.getNodeValue();
        }

        return node_value;
    }
    
    /**
     * A node in the object id tree.
     */
    class ObjectIdTreeNode {
        /**
         * The parent object id tree node.
         */
        private ObjectIdTreeNode theParent;
        
        /**
         * The position of this node in its parent hashtable.
         */
        private Integer thePosition;
        
        /**
         * The hashtable of any children of this node.
         */
        private Hashtable theChildren;
        
        /**
         * The node value (if any).  If node does not have a value, then this value is null.
         */
        private Object theNodeValue;
        
        /**
         * Creates a new ObjectIdTree node.
         */
        public ObjectIdTreeNode () {
            super();
            theParent = null;
            // The small capacity and high load factor keep each level's table compact, since most
            // nodes have few children.
            theChildren = new Hashtable(kInitialHashtableCapacity, kHashtableLoadFactor);
            theNodeValue = null;
            return;
        }

        /**
         * Creates a new ObjectIdTree node.
         *
         * @param the_parent The parent of this node.
         */
        public ObjectIdTreeNode (final ObjectIdTreeNode the_parent) {
            super();
            theParent = the_parent;
            theChildren = new Hashtable(kInitialHashtableCapacity, kHashtableLoadFactor);
            theNodeValue = null;
            return;
        }

        /**
         * Creates a new ObjectIdTree node.
         *
         * @param the_parent The parent of this node.
         * @param the_value The object value of this node (if any).
         */
        public ObjectIdTreeNode (final ObjectIdTreeNode the_parent, final Object the_value) {
            super();
            theParent = the_parent;
            theChildren = new Hashtable(kInitialHashtableCapacity, kHashtableLoadFactor);
            theNodeValue = the_value;
            return;
        }

        /**
         * Adds a child object tree node.
         *
         * @param the_position The position where the new node will be added.
         * @param the_node The child node to add.
         */
        public void addChild(final Integer the_position, final ObjectIdTreeNode the_node) {
            // The position is recorded on the child so deleteNode can remove it from its parent by
            // key.
            the_node.setPosition(the_position);
            theChildren.put(the_position, the_node);
            return;
        }

        /**
         * Gets the specified child.
         *
         * @param the_position The position of the child node to retrieve.
         *
         * @return The child node (if any).
         */
        public ObjectIdTreeNode getChild(Integer the_position) {
            return (ObjectIdTreeNode) theChildren.get(the_position);
        }

        /**
         * Gets the value for this node (if any).
         *
         * @return The value for this node (if any).
         */
        public Object getNodeValue() {
            return theNodeValue;
        }

        /**
         * Gets the parent of this node (if any).
         *
         * @return The parent of this node (if any).
         */
        public ObjectIdTreeNode getParent() {
            return theParent;
        }

        /**
         * Gets the position of this node from its parent (if any)
         *
         * @return The position of this node from its parent (if any).
         */
        public Integer getPosition() {
            return thePosition;
        }
        
        /**
         * Returns the number of child nodes.
         *
         * @return The number of child nodes.
         */
        public int numberOfChildren() {
            return theChildren.size();
        }
        
        /**
         * Removes a child object tree node.
         *
         * @param the_position The position to be removed from.
         */
        public void removeChild(final Integer the_position) {
            theChildren.remove(the_position);
            return;
        }

        /**
         * Sets the value of this node.
         *
         * @param the_value The value to set for this node.
         */
        public void setNodeValue(final Object the_value) {
            theNodeValue = the_value;
            return;
        }
        
        /**
         * Sets the parent node.
         *
         * @param the_parent The parent to set for this node.
         */
        public void setParent(final ObjectIdTreeNode the_parent) {
            theParent = the_parent;
            return;
        }
        
        /**
         * Sets the position of this node.
         *
         * @param the_position The position to set for this node.
         */
        public void setPosition(final Integer the_position) {
            thePosition = the_position;
            return;
        }
    }
}
